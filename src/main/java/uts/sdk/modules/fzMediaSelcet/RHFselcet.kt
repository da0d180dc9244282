/*
 * Reads picker options from a JSON object and fills in a default for each one left out. It then
 * builds a style from an optional theme and opens the gallery picker on the current app activity.
 * getPicture reads every option first, then builds the title bar, bottom bar and main styles and
 * joins them into one selector style. Next it maps MediaType and Language to picker values, and
 * last it passes everything to the picker builder. The callback is not called here; it is wrapped
 * in a MyResult and runs later, when the user confirms a pick.
 */
package uts.sdk.modules.fzMediaSelcet

import android.graphics.Color
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.style.BottomNavBarStyle
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.luck.picture.lib.style.TitleBarStyle
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject

 open class RHFselcet {
  companion object {
    fun getPicture(options :UTSJSONObject,callback: (res:  UTSJSONObject) -> Unit){
        // Each option is read with a cast, so a value of another type, such as the string "9" for
        // maxNum, throws ClassCastException; only a missing or null key gets the default.
        var maxNum=if (options.get("maxNum") !=null) options.get("maxNum") as Int else 9; //默认为9
        var minNum=if (options.get("minNum") !=null) options.get("minNum") as Int else 0;//默认为0
        var maxVideoNum=if (options.get("maxVideoNum") !=null) options.get("maxVideoNum") as Int else 1;//默认为1
        var MediaType=if (options.get("MediaType") !=null) options.get("MediaType") as Int else 1;//默认为1
        var Language=if (options.get("Language") !=null) options.get("Language") as Int else 0;//默认跟随系统
        // Only the value 1 gives single choice later; 0, 2 or any other number gives multi choice.
        var Single=if (options.get("Single") !=null) options.get("Single") as Int else 2;//默认多选
        var isDisplayCamera=if (options.get("isDisplayCamera") !=null) options.get("isDisplayCamera") as  Boolean  else true;
        var isGif=if (options.get("isGif") !=null) options.get("isGif") as  Boolean  else false;
        var isWebp=if (options.get("isWebp") !=null) options.get("isWebp") as  Boolean  else true;
        var isBmp=if (options.get("isBmp") !=null) options.get("isBmp") as  Boolean  else true;
        var isHeic=if (options.get("isHeic") !=null) options.get("isHeic") as  Boolean  else true;
        var isOriginal=if (options.get("isOriginal") !=null) options.get("isOriginal") as  Boolean  else false;
        var mTitleBarStyle: TitleBarStyle = TitleBarStyle()
        var mBottomNavBarStyle: BottomNavBarStyle = BottomNavBarStyle()
        var mSelectMainStyle: SelectMainStyle = SelectMainStyle()
        var selectorStyle: PictureSelectorStyle =  PictureSelectorStyle()
        if (options.get("theme") != null) {
            //如果传入了主题类
            var mtheme  = options.get("theme") as UTSJSONObject;

            // With a theme present, titleBarStyle, bottomNavBarStyle and selectMainStyle must all
            // be given as objects, since each is cast without a null check.
            var mTitleBarStyleOption  =mtheme.get("titleBarStyle") as UTSJSONObject;

            var mBottomNavBarStyleOption =mtheme.get("bottomNavBarStyle") as UTSJSONObject;

            var mSelectMainStyleOption = mtheme.get("selectMainStyle") as UTSJSONObject;

            var isbtn  = if (mSelectMainStyleOption.get("isbtn") !=null) mSelectMainStyleOption.get("isbtn") as Boolean else false;

            var NumberStyle  = if (mSelectMainStyleOption.get("NumberStyle") != null) mSelectMainStyleOption.get("NumberStyle") as Boolean else false;
            // Number mode turns on the select-number flags for the list and the preview and swaps
            // in the num_selected, num_selector and preview_num_selector drawables.
            if(NumberStyle ){
                //改为数字模式
                mBottomNavBarStyle.setBottomSelectNumResources(R.drawable.num_selected);
                mSelectMainStyle.isSelectNumberStyle = true
                mSelectMainStyle.setPreviewSelectNumberStyle(true)
                mSelectMainStyle.setSelectBackground(R.drawable.num_selector)
                //预览页数字模式
                mSelectMainStyle.setPreviewSelectBackground(R.drawable.preview_num_selector)
            }
            // Both flags may be true; this block runs after number mode, so its settings are
            // applied last. It turns off isCompleteCountTips and sets the select_complete_btn
            // background.
            if(isbtn){
                 //文字模式
                mBottomNavBarStyle.isCompleteCountTips = false; 
                mSelectMainStyle.selectBackgroundResources = R.drawable.select_complete_btn
            }
            //标题栏背景色
            if (mTitleBarStyleOption.get("TitleBackgroundColor") != null) {
                // Each color string goes through Color.parseColor, which accepts forms such as
                // "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on other text, so
                // one bad color stops the picker from opening.
                mTitleBarStyle.setTitleBackgroundColor(Color.parseColor(mTitleBarStyleOption.get("TitleBackgroundColor") as String)) ;
            }

            // Each bottom bar color is optional; a missing key leaves the library default in
            // place.
            if (mBottomNavBarStyleOption.get("PreviewNormalTextColor") != null) {
                //底部预览文字颜色
                mBottomNavBarStyle.bottomPreviewNormalTextColor = Color.parseColor(mBottomNavBarStyleOption.get("PreviewNormalTextColor") as String) ;
            }

            if (mBottomNavBarStyleOption.get("PreviewSelectTextColor") != null) {
                //底部选中预览文字颜色
                mBottomNavBarStyle.bottomPreviewSelectTextColor = Color.parseColor(mBottomNavBarStyleOption.get("PreviewSelectTextColor") as String) ;
            }
            if (mBottomNavBarStyleOption.get("BarBackgroundColor") != null) {
                //底部栏背景色
                mBottomNavBarStyle.bottomNarBarBackgroundColor = Color.parseColor(mBottomNavBarStyleOption.get("BarBackgroundColor") as String) ;
            }
            if (mBottomNavBarStyleOption.get("EditorTextColor") != null) {
                //编辑字体颜色
                mBottomNavBarStyle.bottomEditorTextColor = Color.parseColor(mBottomNavBarStyleOption.get("EditorTextColor") as String) ;
            }
            if (mBottomNavBarStyleOption.get("OriginalTextColor") != null) {
                //原图字体颜色
                mBottomNavBarStyle.bottomOriginalTextColor = Color.parseColor(mBottomNavBarStyleOption.get("OriginalTextColor") as String) ;
            }
            if (mSelectMainStyleOption.get("StatusBarColor") != null) {
                 //状态栏颜色
                mSelectMainStyle.statusBarColor = Color.parseColor(mSelectMainStyleOption.get("StatusBarColor") as String) ;
            }
            if (mSelectMainStyleOption.get("MainBackgroundColor") != null) {
                //列表的背景颜色。
                mSelectMainStyle.setMainListBackgroundColor(Color.parseColor(mSelectMainStyleOption.get("MainBackgroundColor") as String));
            }
            // The normal select text color is fixed to gray whenever a theme is given and cannot
            // be set from options.
            mSelectMainStyle.setSelectNormalTextColor(Color.parseColor("#9b9b9b"));
            if (mSelectMainStyleOption.get("SelectTextColor") != null) {
                //选中字体颜色。
                mSelectMainStyle.setSelectTextColor(Color.parseColor(mSelectMainStyleOption.get("SelectTextColor") as String));
            }
             // SelectText must be a string; it replaces the text of the select button.
             if (mSelectMainStyleOption.get("SelectText") != null) {
                //选中按钮底部字体
                mSelectMainStyle.setSelectText(mSelectMainStyleOption.get("SelectText") as String);
            }

            // Only these three calls attach the theme parts to the style the picker gets; without
            // a theme the parts built above are never used.
            selectorStyle.setTitleBarStyle(mTitleBarStyle)
            selectorStyle.setBottomBarStyle(mBottomNavBarStyle)
            selectorStyle.setSelectMainStyle(mSelectMainStyle)
        } else {
            // Without a theme, the picker gets a fresh style with all library defaults.
            selectorStyle = PictureSelectorStyle()
        }

        // Image is both the start value and the fallback: MediaType 1, or any number outside 0 to
        // 3 such as 5, opens images only.
        var chooseMode=SelectMimeType.ofImage();
        when(MediaType){
            0 ->
            chooseMode =SelectMimeType.ofAll()
            1 ->
            chooseMode =SelectMimeType.ofImage()

            2 ->
            chooseMode =SelectMimeType.ofVideo()

            3 ->
            chooseMode =SelectMimeType.ofAudio()

        }

        // 编号 -1 到 13 原样传给选择器，其余按 0（跟随系统）处理
        var language=0;
        // Example: Language 7 passes 7, while 20 or -2 match no branch and stay 0.
        when(Language){
            -1 ->
            language =-1

            0 ->
            language =0

            1 ->
            language =1

            2 ->
            language =2

            3 ->
            language =3

            4 ->
            language =4

            5 ->
            language =5

            6 ->
            language =6

            7 ->
            language =7

            8 ->
            language =8

            9 ->
            language =9

            10 ->
            language =10

            11 ->
            language =11

            12 ->
            language =12

            13 ->
            language =13

        }

        // The !! throws NullPointerException when no activity is present, before the picker opens.
        // The chain sets every option on one builder, and forResult opens the picker, handing the
        // results to a new MyResult that wraps the callback.
        PictureSelector.create(UTSAndroid.getUniActivity()!!)
            .openGallery(chooseMode)
            .setSelectorUIStyle(selectorStyle)
            .setImageEngine(GlideEngine.createGlideEngine())
            .setSelectionMode(if(Single==1)1 else 2 )//1单选,2多选
            .isDirectReturnSingle(true)//是否单选是否直接返回
            .setMaxSelectNum(maxNum)
            .setMinSelectNum(minNum)
            .setMaxVideoSelectNum(maxVideoNum)//最大可选择视频个数
            .setLanguage(language)
            .isDisplayCamera(isDisplayCamera)//是否展示相机照相或录像（视单多选和文件类型而定）
            .isGif(isGif)//是否展示gif
            .isWebp(isWebp)//是否展示webip
            .isBmp(isBmp)//是否展示bmp
            .isHeic(isHeic)//是否展示heic
            .isOriginalControl(isOriginal)//原图开关
             .setPermissionDescriptionListener(PermissionDesc().getPermissionDescriptionListener())
             .setPermissionDeniedListener(PermissionDesc().getPermissionDeniedListener())
            .setRecyclerAnimationMode(1)
            .forResult(MyResult(callback));
    }
  }
}
