package com.quanovex.videocrop;

public final class R {
    private R() {

    }

    public static final class drawable {
        private drawable() {
        }

        public static int cut_cancel = 2131165287;
        public static int cut_check = 2131165288;
        public static int cut_normal = 2131165289;
        public static int cut_progress = 2131165290;
        public static int cut_ratio = 2131165291;
        public static int cut_sweep_left = 2131165292;
        public static int cut_sweep_right = 2131165293;
    }

    public static final class id {
        private id() {

        }
       public static int BoxView=2131230721;
       public static int aliyun_list_layout=2131230801;
       public static int bottomBoxColor=2131230829;
       public static int cancel=2131230858;
       public static int check=2131230877;
       public static int clippingRangeView=2131230887;
       public static int cropOverlayView=2131230912;
       public static int durationText=2131230988;
       public static int horizontalscrollView=2131231133;
       public static int progressView=2131231289;
       public static int scrollView=2131231361;
       public static int tabMode=2131231443;
       public static int videoSliceSeekBar=2131231558;
       public static int video_view=2131231562;
       public static int video_view2=2131231563;
       public static int video_view3=2131231564;
       public static int video_view4=2131231565;

    }
    public static final  class layout{
        private layout(){

        }
        public static int activity_video_crop=2131427358;
        public static int activity_video_free_cut=2131427359;
        public static int activity_video_free_cut2=2131427360;
    }
}
