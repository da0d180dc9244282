/*
 * Implements the picture selector's image-loading interface by passing each request to Glide,
 * through one shared instance handed out by createGlideEngine. Every method first checks the
 * context with ActivityCompatHelper.assertValidRequest and does nothing when that check fails, so
 * loads, pauses and resumes are skipped alike. Album covers and grid thumbnails are decoded at a
 * fixed pixel size and center-cropped, while the two plain loads keep Glide's default sizing or
 * the caller's limits.
 */
package uts.sdk.modules.fzMediaSelcet

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.utils.ActivityCompatHelper

/**
 * PictureSelector 的图片加载引擎，用 Glide 加载。每次加载前先确认页面未销毁，
 * Glide 对已销毁的 Activity 会抛异常。
 */
class GlideEngine private constructor() : ImageEngine {

    //加载图片
    override fun loadImage(context: Context, url: String?, imageView: ImageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        Glide.with(context).load(url).into(imageView)
    }

    //按最大宽高加载图片
    override fun loadImage(context: Context, imageView: ImageView, url: String?, maxWidth: Int, maxHeight: Int) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        // Decodes at maxWidth by maxHeight pixels instead of the ImageView's measured size, with
        // no crop, so Glide's default fitting applies within that size.
        Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView)
    }

    //相册目录封面
    override fun loadAlbumCover(context: Context, url: String?, imageView: ImageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        // Covers are decoded at 180 x 180 pixels, grid cells below at 200 x 200, and centerCrop
        // fills the square by cutting off the longer side.
        Glide.with(context).load(url).override(180, 180).centerCrop().into(imageView)
    }

    //列表缩略图
    override fun loadGridImage(context: Context, url: String?, imageView: ImageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView)
    }

    override fun pauseRequests(context: Context) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        Glide.with(context).pauseRequests()
    }

    override fun resumeRequests(context: Context) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        Glide.with(context).resumeRequests()
    }

    companion object {
        /**
         * Built on first use by the lazy delegate, which is synchronized by default; with the
         * constructor private, this is the only instance and every createGlideEngine call returns
         * it.
         */
        private val instance: GlideEngine by lazy { GlideEngine() }

        fun createGlideEngine(): GlideEngine {
            return instance
        }
    }
}
