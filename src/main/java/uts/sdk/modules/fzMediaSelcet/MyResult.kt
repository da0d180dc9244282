/*
 * Turns the picker's chosen media into JSON objects for one callback: on confirm, onResult copies
 * fields of each item and calls the callback once, with the list under mediaArray; a cancel never
 * calls it.
 */
package uts.sdk.modules.fzMediaSelcet

import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import kotlin.properties.Delegates

class MyResult(callback: (res: UTSJSONObject) -> Unit): OnResultCallbackListener<LocalMedia> {
    var callback: (res: UTSJSONObject) -> Unit by Delegates.notNull()
    init {
        this.callback = callback
    }
     override  fun onResult (result: ArrayList<LocalMedia>) {
		var resultList = UTSArray.fromNative(result);
		var mediaList = UTSArray<UTSJSONObject>();
		for(item in resultList){
			var media:LocalMedia = item as LocalMedia;
				// Keys differ from field names: "Pathid" holds the id, "filepath" holds the real
				// path and "FolderName" holds the parent folder name.
				mediaList.push(
					_uO(
					"Pathid" to media.id,
					"filename" to media.fileName,
					"path" to media.path,
					"filepath" to media.realPath,
					"duration" to media.duration,
					"size" to media.size,
					"mimeType" to media.mimeType,
					"width" to media.width,
					"height" to media.height,
					"dateAddedTime" to media.dateAddedTime,
					"FolderName" to media.parentFolderName,
					"num" to media.num
				));
		};
		var dataArray = object : UTSJSONObject() {
			var mediaArray: UTSArray<UTSJSONObject> = mediaList
		};
		callback(dataArray);
    }

   /**
    * Empty, so the caller gets no callback when the user backs out of the picker.
    */
   override  fun onCancel(){

    }
}
