// Stand-in for PictureSelectionModel.isHeic(Boolean), which the picker calls and the served
// pictureselector v3.11.1 lacks: false leaves HEIC/HEIF files out of the gallery's query.
package uts.sdk.modules.fzMediaSelcet

import com.luck.picture.lib.basic.PictureSelectionModel

fun PictureSelectionModel.isHeic(isHeic: Boolean): PictureSelectionModel {
    if (isHeic) return this
    return setQueryFilterListener { media -> media.mimeType.orEmpty().lowercase().let { it.endsWith("heic") || it.endsWith("heif") } }
}
