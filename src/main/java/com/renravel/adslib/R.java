package com.renravel.adslib;

public final class R {
    public static final class array {
        public static final int photoUploadChoices=0x7f070000;
    }
    public static final class attr {
        /** Default section this AdBlast points to
            <p>May be a string value, such as "<code>retail</code>
        */
        public static final int section=0x7f010000;
        /** 
 <p>May be a string value, such as "<code>retail</code>
<p>This may also be a reference to a resource (in the form
"<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
containing a value of this type.
        */
        public static final int text=0x7f010001;
        /** 
 <p>May be a string value, such as "<code>retail</code>
        */
        public static final int textSize=0x7f010002;
        /** <p>This may be a reference to a resource (in the form
"<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>") or
theme attribute (in the form
"<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>").
        */
        public static final int textColor=0x7f010003;
        /** Overrides maxGridsY, maxline to force to text a maximum number of lines
         *  without simply relying on the available space to stop the text.
         *  <br>
         *  Special: when set to -1, restores default functionality.
         *  <p>May be an integer value, such as "<code>100</code>".
        */
        public static final int maxLines=0x7f010004;
        public static final int typeface=0x7f010005;
        /** Apply Text Style Property
         *  <p>Must be one or more (separated by '|') of the following constant values.</p>
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>normal</code></td><td>0</td><td></td></tr>
<tr><td><code>bold</code></td><td>1</td><td></td></tr>
<tr><td><code>italic</code></td><td>2</td><td></td></tr>
</table>
        */
        public static final int textStyle=0x7f010006;
        /** 
 <p>May be a floating point value, such as "<code>1.2</code>".
        */
        public static final int lineSpacingMultiplier=0x7f010007;
        /** Duration in milliseconds from the start of a scroll to its
         *  scrolling to its target transform.
         *  
         *  <p>Must be an integer value, such as "<code>100</code>".
        */
        public static final int animationDuration=0x7f010008;
        /** Padding between a Gallery's children, as a dimension.
  
 <p>This is a private symbol.
        */
        public static final int spacing=0x7f010009;
        /** Transparency of unselected Gallery items
  
 <p>Must be a floating point value, such as "<code>1.2</code>".
        */
        public static final int unselectedAlpha=0x7f01000a;
        /** defines the widget's logo placement
  
 <p>Must be an integer value, such as "<code>1</code>".
        */
        public static final int logoPosition=0x7f01000b;
        /** specify an outline color for the logo
  
 <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>", "<code>#<i>argb</i></code>",
"<code>#<i>rrggbb</i></code>", or "<code>#<i>aarrggbb</i></code>".
        */
        public static final int logoOutline=0x7f01000c;
        /** Style-specific vertical list
  
 <p>This is a private symbol.
        */
        public static final int vertInfiniteGalleryStyle=0x7f01000d;
        /** Style-specific horizontal infinite gallery
  
 <p>This is a private symbol.
        */
        public static final int galleryStyle=0x7f01000e;
        /** Text view with multiline ellipse
  
 <p>This is a private symbol.
        */
        public static final int textViewMultilineEllipseStyle=0x7f01000f;
        /** Style-specific zgallery
  
 <p>This is a private symbol.
        */
        public static final int zGalleryStyle=0x7f010010;
    }
    public static final class color {
        public static final int transparent=0x7f090000;
        public static final int white=0x7f090001;
        public static final int black=0x7f090002;
        public static final int red=0x7f090003;
    }
    public static final class drawable {
        public static final int about_gh_press=0x7f020000;
        public static final int about_gh_rest=0x7f020001;
        public static final int about_partner_states=0x7f020002;
        public static final int about_renravel_press=0x7f020003;
        public static final int about_renravel_rest=0x7f020004;
        public static final int about_renravel_states=0x7f020005;
        public static final int alpha_clean_selected=0x7f020006;
        public static final int alpha_clean_states=0x7f020007;
        public static final int alpha_stain_selected=0x7f020008;
        public static final int alpha_stain_states=0x7f020009;
        public static final int alpha_unselected=0x7f02000a;
        public static final int back_press=0x7f02000b;
        public static final int back_rest=0x7f02000c;
        public static final int back_states=0x7f02000d;
        public static final int brandblast_arrow_left_disabled=0x7f02000e;
        public static final int brandblast_arrow_left_press=0x7f02000f;
        public static final int brandblast_arrow_left_rest=0x7f020010;
        public static final int brandblast_arrow_right_disabled=0x7f020011;
        public static final int brandblast_arrow_right_press=0x7f020012;
        public static final int brandblast_arrow_right_rest=0x7f020013;
        public static final int brandblast_center=0x7f020014;
        public static final int brandblast_fill=0x7f020015;
        public static final int brandblast_left_states=0x7f020016;
        public static final int brandblast_right_states=0x7f020017;
        public static final int brandblast_x_press=0x7f020018;
        public static final int brandblast_x_rest=0x7f020019;
        public static final int brandblast_x_states=0x7f02001a;
        public static final int brandblast_z_press=0x7f02001b;
        public static final int brandblast_z_rest=0x7f02001c;
        public static final int brandblast_z_states=0x7f02001d;
        public static final int clean_az_states=0x7f02001e;
        public static final int cleaning_listselector=0x7f02001f;
        public static final int close=0x7f020020;
        public static final int close_btn_press=0x7f020021;
        public static final int close_btn_rest=0x7f020022;
        public static final int decor_detail_bg_blank_top=0x7f020023;
        public static final int decor_detail_bg_top=0x7f020024;
        public static final int detail_bg=0x7f020025;
        public static final int doitallcleaning_press=0x7f020026;
        public static final int doitallcleaning_rest=0x7f020027;
        public static final int doitallcleaning_states=0x7f020028;
        public static final int downarrow=0x7f020029;
        public static final int dropshadow=0x7f02002a;
        public static final int facebook_icon=0x7f02002b;
        public static final int filter_bg_press=0x7f02002c;
        public static final int filter_bg_rest=0x7f02002d;
        public static final int filter_bg_states=0x7f02002e;
        public static final int font_bigger=0x7f02002f;
        public static final int font_smaller=0x7f020030;
        public static final int gallery_listselector=0x7f020031;
        public static final int gh_center_header=0x7f020032;
        public static final int gh_full_header=0x7f020033;
        public static final int gh_logo_big=0x7f020034;
        public static final int ghseal_states=0x7f020035;
        public static final int gray_gradient=0x7f020036;
        public static final int home_ghseal_press=0x7f020037;
        public static final int home_ghseal_rest=0x7f020038;
        public static final int home_logo_sm=0x7f020039;
        public static final int homedecor_press=0x7f02003a;
        public static final int homedecor_rest=0x7f02003b;
        public static final int homedecor_states=0x7f02003c;
        public static final int icon=0x7f02003d;
        public static final int info_press=0x7f02003e;
        public static final int info_rest=0x7f02003f;
        public static final int info_states=0x7f020040;
        public static final int left_arrow_clean=0x7f020041;
        public static final int left_arrow_decor=0x7f020042;
        public static final int left_arrow_news=0x7f020043;
        public static final int left_arrow_stain=0x7f020044;
        public static final int left_clean_tab_selected=0x7f020045;
        public static final int left_clean_tab_states=0x7f020046;
        public static final int left_clean_tab_unselected=0x7f020047;
        public static final int left_ghri_tab_selected=0x7f020048;
        public static final int left_ghri_tab_states=0x7f020049;
        public static final int left_ghri_tab_unselected=0x7f02004a;
        public static final int left_stain_tab_selected=0x7f02004b;
        public static final int left_stain_tab_states=0x7f02004c;
        public static final int left_stain_tab_unselected=0x7f02004d;
        public static final int list_selected=0x7f02004e;
        public static final int more_arrow_clean=0x7f02004f;
        public static final int more_arrow_decor=0x7f020050;
        public static final int more_arrow_ghri=0x7f020051;
        public static final int more_arrow_news=0x7f020052;
        public static final int more_arrow_stain=0x7f020053;
        public static final int news_listselector=0x7f020054;
        public static final int newstips_press=0x7f020055;
        public static final int newstips_rest=0x7f020056;
        public static final int newstips_states=0x7f020057;
        public static final int next_arrow=0x7f020058;
        public static final int nothing=0x7f020059;
        public static final int offline_ad_placeholder=0x7f02005a;
        public static final int prev_arrow=0x7f02005b;
        public static final int right_arrow_clean=0x7f02005c;
        public static final int right_arrow_decor=0x7f02005d;
        public static final int right_arrow_news=0x7f02005e;
        public static final int right_arrow_stain=0x7f02005f;
        public static final int right_clean_tab_selected=0x7f020060;
        public static final int right_clean_tab_unselected=0x7f020061;
        public static final int right_ghri_tab_selected=0x7f020062;
        public static final int right_ghri_tab_states=0x7f020063;
        public static final int right_ghri_tab_unselected=0x7f020064;
        public static final int right_stain_tab_selected=0x7f020065;
        public static final int right_stain_tab_states=0x7f020066;
        public static final int right_stain_tab_unselected=0x7f020067;
        public static final int save=0x7f020068;
        public static final int save_decor_rest=0x7f020069;
        public static final int save_decor_states=0x7f02006a;
        public static final int save_press=0x7f02006b;
        public static final int search_clean_press=0x7f02006c;
        public static final int search_clean_rest=0x7f02006d;
        public static final int search_clean_states=0x7f02006e;
        public static final int search_decor_press=0x7f02006f;
        public static final int search_decor_rest=0x7f020070;
        public static final int search_decor_states=0x7f020071;
        public static final int search_ghri_press=0x7f020072;
        public static final int search_ghri_rest=0x7f020073;
        public static final int search_ghri_states=0x7f020074;
        public static final int search_results_clean=0x7f020075;
        public static final int search_results_decor=0x7f020076;
        public static final int search_results_ghri=0x7f020077;
        public static final int search_results_stain=0x7f020078;
        public static final int search_stain_press=0x7f020079;
        public static final int search_stain_rest=0x7f02007a;
        public static final int search_stain_states=0x7f02007b;
        public static final int send_feedback_press=0x7f02007c;
        public static final int send_feedback_rest=0x7f02007d;
        public static final int send_feedback_states=0x7f02007e;
        public static final int share=0x7f02007f;
        public static final int share_clean_rest=0x7f020080;
        public static final int share_clean_states=0x7f020081;
        public static final int share_news_rest=0x7f020082;
        public static final int share_news_states=0x7f020083;
        public static final int share_press=0x7f020084;
        public static final int share_stain_rest=0x7f020085;
        public static final int share_stain_states=0x7f020086;
        public static final int stain_listselector=0x7f020087;
        public static final int stainbusters_press=0x7f020088;
        public static final int stainbusters_rest=0x7f020089;
        public static final int stainbusters_states=0x7f02008a;
        public static final int subscribe_press=0x7f02008b;
        public static final int subscribe_rest=0x7f02008c;
        public static final int subscribe_states=0x7f02008d;
        public static final int tabbed_detail_bg=0x7f02008e;
        public static final int tabbed_list_bg=0x7f02008f;
        public static final int textbox_clean=0x7f020090;
        public static final int textbox_decor=0x7f020091;
        public static final int textbox_ghri=0x7f020092;
        public static final int textbox_stain=0x7f020093;
        public static final int thumbnail_default=0x7f020094;
        public static final int topten_states=0x7f020095;
        public static final int twitter_listselector=0x7f020096;
        public static final int twitter_press=0x7f020097;
        public static final int twitter_rest=0x7f020098;
        public static final int twitter_states=0x7f020099;
        public static final int twitter_title=0x7f02009a;
        public static final int zchrome=0x7f02009b;
        public static final int zchrome_withglow=0x7f02009c;
        public static final int zgallery_button=0x7f02009d;
        public static final int zgallery_clear_bg=0x7f02009e;
        public static final int zgallery_clear_logo_left_press=0x7f02009f;
        public static final int zgallery_clear_logo_left_rest=0x7f0200a0;
        public static final int zgallery_clear_logo_right_press=0x7f0200a1;
        public static final int zgallery_clear_logo_right_rest=0x7f0200a2;
        public static final int zgallery_glowing_bg=0x7f0200a3;
        public static final int zgallery_glowing_logo_left_press=0x7f0200a4;
        public static final int zgallery_glowing_logo_left_rest=0x7f0200a5;
        public static final int zgallery_glowing_logo_right_press=0x7f0200a6;
        public static final int zgallery_glowing_logo_right_rest=0x7f0200a7;
        public static final int zgallery_opaque=0x7f0200a8;
        public static final int zgallery_opaque_bg_center=0x7f0200a9;
        public static final int zgallery_opaque_bg_left=0x7f0200aa;
        public static final int zgallery_opaque_bg_right=0x7f0200ab;
        public static final int zgallery_pressed=0x7f0200ac;
        public static final int zoomlistselector=0x7f0200ad;
    }
    public static final class id {
        public static final int alphaListLayout=0x7f080012;
        public static final int backBtn=0x7f080013;
        public static final int leftTab=0x7f080015;
        public static final int rightTab=0x7f080016;
        public static final int listContainer=0x7f080017;
        public static final int glow=0x7f08000a;
        public static final int alphaList=0x7f080019;
        public static final int alphaWebview=0x7f08001a;
        public static final int alphaHeaderImg=0x7f080014;
        public static final int alphaBanner=0x7f080018;
        public static final int azItemBG=0x7f08001b;
        public static final int azItemText=0x7f08001c;
        public static final int azItemArrow=0x7f08001d;
        public static final int dkBtn=0x7f08001f;
        public static final int lqBtn=0x7f080020;
        public static final int rzBtn=0x7f080021;
        public static final int brandBlastRoot=0x7f080022;
        public static final int brandblastwebview=0x7f080023;
        public static final int bb_chrome_layout=0x7f080024;
        public static final int bb_close_button=0x7f080027;
        public static final int bb_back_button=0x7f080028;
        public static final int bb_forward_button=0x7f080029;
        public static final int bb_z_button=0x7f08002a;
        public static final int bb_powered_by=0x7f08002b;
        public static final int loading_layout=0x7f080025;
        public static final int brandblastProgress=0x7f080026;
        public static final int contentFlipper=0x7f08002e;
        public static final int contentItemAd=0x7f08002f;
        public static final int contentItemDetailView=0x7f080030;
        public static final int detailHeader=0x7f08002d;
        public static final int detailTitle=0x7f08002c;
        public static final int loadingLogo=0x7f080031;
        public static final int detailLayout=0x7f080034;
        public static final int decorImg=0x7f080033;
        public static final int photoCredit=0x7f080032;
        public static final int detailHeaderImg=0x7f080036;
        public static final int detailShare=0x7f080037;
        public static final int detailBanner=0x7f080038;
        public static final int detailFlipper=0x7f08003b;
        public static final int leftSwipeButton=0x7f080039;
        public static final int rightSwipeButton=0x7f08003a;
        public static final int slideIndexImg0=0x7f08003d;
        public static final int slideBtn0=0x7f08003e;
        public static final int slideIndexImg1=0x7f08003f;
        public static final int slideBtn1=0x7f080040;
        public static final int slideIndexImg2=0x7f080041;
        public static final int slideBtn2=0x7f080042;
        public static final int bannerAd=0x7f08003c;
        public static final int decorLayout=0x7f080043;
        public static final int decorHeader=0x7f080046;
        public static final int decorHeaderImg=0x7f080045;
        public static final int decorList=0x7f080048;
        public static final int decorBanner=0x7f080047;
        public static final int emptyTextView=0x7f080049;
        public static final int interstitialZButton=0x7f08004c;
        public static final int mainKBWebView=0x7f08004d;
        public static final int mainKBWebViewLoading=0x7f08004e;
        public static final int mainKBWebViewLoadingLogo=0x7f08004f;
        public static final int loadingLayout=0x7f080050;
        public static final int loadingText=0x7f080051;
        public static final int loadingProgress=0x7f080052;
        public static final int open_space=0x7f080053;
        public static final int zgallstub=0x7f080054;
        public static final int userAgentWebView=0x7f080055;
        public static final int acBtn=0x7f08001e;
        public static final int launchAd=0x7f080056;
        public static final int mainLayout=0x7f080057;
        public static final int homeLogo=0x7f080058;
        public static final int stainBuster=0x7f080059;
        public static final int doitallCleaning=0x7f08005a;
        public static final int homeDecorGallery=0x7f08005b;
        public static final int newsTips=0x7f08005c;
        public static final int twitterMain=0x7f08005d;
        public static final int infoMain=0x7f08005e;
        public static final int mainSeal=0x7f08005f;
        public static final int homescreenAd=0x7f080060;
        public static final int zgallery=0x7f080061;
        public static final int newsThumb=0x7f080062;
        public static final int newsTitle=0x7f080063;
        public static final int newsArrow=0x7f080064;
        public static final int newsLayout=0x7f080065;
        public static final int newsHeader=0x7f080068;
        public static final int newsHeaderImg=0x7f080067;
        public static final int newsBanner=0x7f080069;
        public static final int newsSpinner=0x7f08006a;
        public static final int newsList=0x7f08006b;
        public static final int quietEnabled=0x7f08006c;
        public static final int quietStart=0x7f08006d;
        public static final int quietEnd=0x7f08006e;
        public static final int searchText=0x7f08006f;
        public static final int searchBtn=0x7f080070;
        public static final int searchResults=0x7f080071;
        public static final int settingsHeader=0x7f080074;
        public static final int settingsHeaderImg=0x7f080073;
        public static final int settingsTitle=0x7f080075;
        public static final int settingsList=0x7f080076;
        public static final int list_item_border=0x7f080078;
        public static final int list_item_frame=0x7f080079;
        public static final int zoomListItemText=0x7f08007b;
        public static final int cell_thumbnail=0x7f08007a;
        public static final int cell_line_one=0x7f08007c;
        public static final int cell_line_two=0x7f08007d;
        public static final int cell_line_three=0x7f08007e;
        public static final int zoomListDisclosure=0x7f08007f;
        public static final int height_shim=0x7f080077;
        public static final int tweet=0x7f080080;
        public static final int tweetDate=0x7f080082;
        public static final int tweetArrow=0x7f080081;
        public static final int twitterListLayout=0x7f080083;
        public static final int twitterHeader=0x7f080086;
        public static final int twitterHeaderImg=0x7f080085;
        public static final int twitterBanner=0x7f080087;
        public static final int twitterTitle=0x7f080088;
        public static final int twitterList=0x7f080089;
        public static final int videoPlayer=0x7f08008a;
        public static final int videoSpinnerLayout=0x7f08008b;
        public static final int videoProgress=0x7f08008c;
        public static final int zgallFakeLeft=0x7f08008d;
        public static final int zgallFakeCenter=0x7f08008e;
        public static final int zgallFakeRight=0x7f08008f;
        public static final int interstitialCloseBtn=0x7f08004a;
        public static final int interstitialLogo=0x7f08004b;


        public static final int none=0x7f080009;
        public static final int normal=0x7f080000;
        public static final int sans=0x7f080001;
        public static final int serif=0x7f080002;
        public static final int monospace=0x7f080003;
        public static final int bold=0x7f080004;
        public static final int italic=0x7f080005;
        public static final int left=0x7f080006;
        public static final int center=0x7f080007;
        public static final int right=0x7f080008;
        public static final int backBtnAbout=0x7f08000b;
        public static final int aboutBanner=0x7f08000e;
        public static final int aboutHeaderImg=0x7f08000c;
        public static final int aboutHeader=0x7f08000d;
        public static final int aboutContentView=0x7f08000f;
        public static final int icon=0x7f080010;
        public static final int text1=0x7f080011;
        public static final int backBtnSettings=0x7f080072;
        public static final int backBtnDecor=0x7f080044;
        public static final int backBtnDetail=0x7f080035;
        public static final int backBtnNews=0x7f080066;
        public static final int backBtnTwitter=0x7f080084;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int about_partner_item=0x7f030001;
        public static final int about_renravel_item=0x7f030002;
        public static final int activity_list_item=0x7f030003;
        public static final int alpha_list=0x7f030004;
        public static final int az_item=0x7f030005;
        public static final int az_layout=0x7f030006;
        public static final int brandblast=0x7f030007;
        public static final int contentitemdetail=0x7f030008;
        public static final int decor_capture=0x7f030009;
        public static final int decor_gallery_title=0x7f03000a;
        public static final int detail=0x7f03000b;
        public static final int gallery_row=0x7f03000c;
        public static final int home_decor=0x7f03000d;
        public static final int interstitial_toolbar=0x7f03000e;
        public static final int killer_bunny_web=0x7f03000f;
        public static final int loader=0x7f030010;
        public static final int mainlayout=0x7f030011;
        public static final int news_item=0x7f030012;
        public static final int news_tips=0x7f030013;
        public static final int or_select_room=0x7f030014;
        public static final int quiet_time=0x7f030015;
        public static final int search_box=0x7f030016;
        public static final int search_results=0x7f030017;
        public static final int send_feedback_item=0x7f030018;
        public static final int settings_list=0x7f030019;
        public static final int spinner_selection=0x7f03001a;
        public static final int standard_table_view_cell=0x7f03001b;
        public static final int subscribe_item=0x7f03001c;
        public static final int twitter_item=0x7f03001d;
        public static final int twitter_list=0x7f03001e;
        public static final int video=0x7f03001f;
        public static final int zgallery_fake_center=0x7f030020;
        public static final int zgallery_fake_left=0x7f030021;
        public static final int zgallery_fake_right=0x7f030022;
        public static final int zgallery_glowing_fake_center=0x7f030023;
        public static final int zgallery_glowing_fake_left=0x7f030024;
        public static final int zgallery_glowing_fake_right=0x7f030025;
    }
    public static final class raw {
        public static final int config=0x7f040000;
        public static final int parsedconfig=0x7f040001;
    }
    public static final class string {
        public static final int hello=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int couldntPlayAudio=0x7f050002;
        
        public static final int quiet_time=0x7f050003;
        public static final int enabled=0x7f050004;
        public static final int start_time=0x7f050006;
        public static final int end_time=0x7f050005;
        
        public static final int read=0x7f050007;
        public static final int cancel=0x7f050008;
        
        public static final int upload_photo=0x7f050009;
        
        public static final int cantLoadConfig=0x7f05000a;
        public static final int loading=0x7f05000b;
    }
    public static final class style {
        public static final int noTitleBar=0x7f060000;
        public static final int Theme_BrandBlastDialog=0x7f060001;
    }
    public static final class styleable {
        public static final int[] AbsSpinner = {  };
        public static final int[] Gallery = {
            0x7f010008, 0x7f010009, 0x7f01000a
        };
        public static final int Gallery_animationDuration=0;
        public static final int Gallery_spacing=1;
        public static final int Gallery_unselectedAlpha=2;
        public static final int[] MoceanAdView = {
            0x7f010000
        };
        public static final int MoceanAdView_section=0;
        public static final int[] TextViewMultilineEllipse = {
            0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
            0x7f010005, 0x7f010006, 0x7f010007
        };
        public static final int TextViewMultilineEllipse_text=0;
        public static final int TextViewMultilineEllipse_textSize=1;
        public static final int TextViewMultilineEllipse_textColor=2;
        public static final int TextViewMultilineEllipse_maxLines=3;
        public static final int TextViewMultilineEllipse_typeface=4;
        public static final int TextViewMultilineEllipse_textStyle=5;
        public static final int TextViewMultilineEllipse_lineSpacingMultiplier=6;
        public static final int[] Theme = {
            0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010
        };
        public static final int Theme_vertInfiniteGalleryStyle=0;
        public static final int Theme_galleryStyle=1;
        public static final int Theme_textViewMultilineEllipseStyle=2;
        public static final int Theme_zGalleryStyle=3;
        public static final int[] VertInfiniteGallery = {
            0x7f010008, 0x7f010009, 0x7f01000a
        };
        public static final int VertInfiniteGallery_animationDuration=0;
        public static final int VertInfiniteGallery_spacing=1;
        public static final int VertInfiniteGallery_unselectedAlpha=2;
        public static final int[] ZGallery = {
            0x7f01000b, 0x7f01000c
        };
        public static final int ZGallery_logoOutline=1;
        public static final int ZGallery_logoPosition=0;
    }
}
