package jp.obralia.opencameraandroid;

public final class R {
	public static final class anim {
		public static final int close_enter = 2131034122;
		public static final int icon_jiggle = 2131034130;
		public static final int jiggle = 2131034131;
		public static final int open_enter = 2131034132;
	}
	public static final class attr {
		public static final int buttonSize=2130772317;
		public static final int circleCrop=2130772258;
		public static final int colorScheme=2130772318;
		public static final int dividerWidth=2130772239;
		public static final int entries=2130771972;
		public static final int footerDividersEnabled=2130772241;
		public static final int headerDividersEnabled=2130772240;
		public static final int imageAspectRatio=2130772257;
		public static final int imageAspectRatioAdjust=2130772256;
		public static final int measureWithChild=2130772244;
		public static final int overScrollFooter=2130772243;
		public static final int overScrollHeader=2130772242;
		public static final int scopeUris=2130772319;
		public static final int sephiroth_absHListViewStyle=2130771976;
		public static final int sephiroth_listPreferredItemWidth=2130771977;
		public static final int sephiroth_listViewStyle=2130771978;
		public static final int stackFromRight=2130771983;
		public static final int transcriptMode=2130771984;
	}
	public static final class color {
		public static final int activity_background=2131689480;
		public static final int add_background_item=2131689482;
		public static final int add_filter_selected=2131689483;
		public static final int add_stamp_item=2131689484;
		public static final int add_stamp_item_category=2131689485;
		public static final int common_google_signin_btn_text_dark=2131689680;
		public static final int common_google_signin_btn_text_dark_default=2131689523;
		public static final int common_google_signin_btn_text_dark_disabled=2131689524;
		public static final int common_google_signin_btn_text_dark_focused=2131689525;
		public static final int common_google_signin_btn_text_dark_pressed=2131689526;
		public static final int common_google_signin_btn_text_light=2131689681;
		public static final int common_google_signin_btn_text_light_default=2131689527;
		public static final int common_google_signin_btn_text_light_disabled=2131689528;
		public static final int common_google_signin_btn_text_light_focused=2131689529;
		public static final int common_google_signin_btn_text_light_pressed=2131689530;
		public static final int common_plus_signin_btn_text_dark=2131689682;
		public static final int common_plus_signin_btn_text_dark_default=2131689531;
		public static final int common_plus_signin_btn_text_dark_disabled=2131689532;
		public static final int common_plus_signin_btn_text_dark_focused=2131689533;
		public static final int common_plus_signin_btn_text_dark_pressed=2131689534;
		public static final int common_plus_signin_btn_text_light=2131689683;
		public static final int common_plus_signin_btn_text_light_default=2131689535;
		public static final int common_plus_signin_btn_text_light_disabled=2131689536;
		public static final int common_plus_signin_btn_text_light_focused=2131689537;
		public static final int common_plus_signin_btn_text_light_pressed=2131689538;
		public static final int dimmer=2131689570;
		public static final int header_background=2131689574;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin=2131361825;
		public static final int activity_vertical_margin=2131361892;
		public static final int header_menu_height=2131361979;
		public static final int header_menu_item_cancel_width=2131361980;
		public static final int header_menu_item_common_height=2131361981;
		public static final int header_menu_item_common_width=2131361982;
	}
	public static final class drawable {
		public static final int bg_filter_off=2130837595;
		public static final int bg_filter_on=2130837596;
		public static final int common_full_open_on_phone=2130837668;
		public static final int common_google_signin_btn_icon_dark=2130837669;
		public static final int common_google_signin_btn_icon_dark_disabled=2130837670;
		public static final int common_google_signin_btn_icon_dark_focused=2130837671;
		public static final int common_google_signin_btn_icon_dark_normal=2130837672;
		public static final int common_google_signin_btn_icon_dark_pressed=2130837673;
		public static final int common_google_signin_btn_icon_light=2130837674;
		public static final int common_google_signin_btn_icon_light_disabled=2130837675;
		public static final int common_google_signin_btn_icon_light_focused=2130837676;
		public static final int common_google_signin_btn_icon_light_normal=2130837677;
		public static final int common_google_signin_btn_icon_light_pressed=2130837678;
		public static final int common_google_signin_btn_text_dark=2130837679;
		public static final int common_google_signin_btn_text_dark_disabled=2130837680;
		public static final int common_google_signin_btn_text_dark_focused=2130837681;
		public static final int common_google_signin_btn_text_dark_normal=2130837682;
		public static final int common_google_signin_btn_text_dark_pressed=2130837683;
		public static final int common_google_signin_btn_text_light=2130837684;
		public static final int common_google_signin_btn_text_light_disabled=2130837685;
		public static final int common_google_signin_btn_text_light_focused=2130837686;
		public static final int common_google_signin_btn_text_light_normal=2130837687;
		public static final int common_google_signin_btn_text_light_pressed=2130837688;
		public static final int common_ic_googleplayservices=2130837689;
		public static final int common_plus_signin_btn_icon_dark=2130837690;
		public static final int common_plus_signin_btn_icon_dark_disabled=2130837691;
		public static final int common_plus_signin_btn_icon_dark_focused=2130837692;
		public static final int common_plus_signin_btn_icon_dark_normal=2130837693;
		public static final int common_plus_signin_btn_icon_dark_pressed=2130837694;
		public static final int common_plus_signin_btn_icon_light=2130837695;
		public static final int common_plus_signin_btn_icon_light_disabled=2130837696;
		public static final int common_plus_signin_btn_icon_light_focused=2130837697;
		public static final int common_plus_signin_btn_icon_light_normal=2130837698;
		public static final int common_plus_signin_btn_icon_light_pressed=2130837699;
		public static final int common_plus_signin_btn_text_dark=2130837700;
		public static final int common_plus_signin_btn_text_dark_disabled=2130837701;
		public static final int common_plus_signin_btn_text_dark_focused=2130837702;
		public static final int common_plus_signin_btn_text_dark_normal=2130837703;
		public static final int common_plus_signin_btn_text_dark_pressed=2130837704;
		public static final int common_plus_signin_btn_text_light=2130837705;
		public static final int common_plus_signin_btn_text_light_disabled=2130837706;
		public static final int common_plus_signin_btn_text_light_focused=2130837707;
		public static final int common_plus_signin_btn_text_light_normal=2130837708;
		public static final int common_plus_signin_btn_text_light_pressed=2130837709;
		public static final int content_discard=2130837710;
		public static final int frame=2130837727;
		public static final int grid_touchable=2130837729;
		public static final int hlv_overscroll_edge=2130837730;
		public static final int hlv_overscroll_glow=2130837731;
		public static final int oc_action_bar_tab_cancel=2130837821;
		public static final int oc_action_bar_tab_cancel_highlighted=2130837822;
		public static final int oc_action_bar_tab_cancel_normal=2130837823;
		public static final int oc_action_bar_tab_enter=2130837824;
		public static final int oc_action_bar_tab_enter_highlighted=2130837825;
		public static final int oc_action_bar_tab_enter_normal=2130837826;
		public static final int oc_action_bar_tab_restore=2130837827;
		public static final int oc_action_bar_tab_restore_highlighted=2130837828;
		public static final int oc_action_bar_tab_restore_normal=2130837829;
		public static final int oc_action_bar_tab_save=2130837830;
		public static final int oc_action_bar_tab_save_highlighted=2130837831;
		public static final int oc_action_bar_tab_save_normal=2130837832;
		public static final int oc_bg_alpha=2130837833;
		public static final int oc_bg_alpha_repeat=2130837834;
		public static final int oc_bg_white;
		public static final int oc_btn_cut=2130837836;
		public static final int oc_btn_cut_highlighted=2130837837;
		public static final int oc_btn_cut_normal=2130837838;
		public static final int oc_color_white=2130838004;
		public static final int oc_filter_sample=2130837839;
		public static final int oc_menu_tab_bg_highlighted;
		public static final int oc_menu_tab_bg_normal=2130837841;
		public static final int oc_menu_tab_bg_normal_touchable;
		public static final int oc_menu_tab_photo;
		public static final int oc_menu_tab_photo_highlighted=2130837844;
		public static final int oc_menu_tab_photo_normal=2130837845;
		public static final int oc_menu_tab_stamp=2130837846;
		public static final int oc_menu_tab_stamp_highlighted;
		public static final int oc_menu_tab_stamp_normal=2130837848;
		public static final int oc_menu_tab_stamp_normal_touchable;
		public static final int oc_popup_menu_tab_brightness=2130837850;
		public static final int oc_popup_menu_tab_brightness_highlighted=2130837851;
		public static final int oc_popup_menu_tab_brightness_normal=2130837852;
		public static final int oc_popup_menu_tab_cut=2130837853;
		public static final int oc_popup_menu_tab_cut_highlighted=2130837854;
		public static final int oc_popup_menu_tab_cut_normal=2130837855;
		public static final int oc_popup_menu_tab_delete=2130837856;
		public static final int oc_popup_menu_tab_delete_highlighted=2130837857;
		public static final int oc_popup_menu_tab_delete_normal=2130837858;
		public static final int oc_popup_menu_tab_filter=2130837859;
		public static final int oc_popup_menu_tab_filter_highlighted=2130837860;
		public static final int oc_popup_menu_tab_filter_normal=2130837861;
		public static final int oc_popup_menu_tab_front=2130837862;
		public static final int oc_popup_menu_tab_front_highlighted=2130837863;
		public static final int oc_popup_menu_tab_front_normal=2130837864;
		public static final int oc_popup_menu_tab_left=2130837865;
		public static final int oc_popup_menu_tab_rear=2130837866;
		public static final int oc_popup_menu_tab_rear_highlighted=2130837867;
		public static final int oc_popup_menu_tab_rear_normal=2130837868;
		public static final int oc_popup_menu_tab_right=2130837869;
		public static final int oc_stamp_arrow_left_disabled=2130837870;
		public static final int oc_stamp_arrow_left_normal=2130837871;
		public static final int oc_stamp_arrow_right_disabled=2130837872;
		public static final int oc_stamp_arrow_right_normal=2130837873;
		public static final int oc_stamp_category_arrow_left_disabled=2130837874;
		public static final int oc_stamp_category_arrow_left_normal=2130837875;
		public static final int oc_stamp_category_arrow_right_disabled=2130837876;
		public static final int oc_stamp_category_arrow_right_normal=2130837877;
		public static final int oc_thumb_bg_white=2130837878;

		static {
			oc_bg_white = 2130837835;
			oc_menu_tab_bg_highlighted = 2130837840;
			oc_menu_tab_bg_normal_touchable = 2130837842;
			oc_menu_tab_photo = 2130837843;
			oc_menu_tab_stamp_highlighted = 2130837847;
			oc_menu_tab_stamp_normal_touchable = 2130837849;
		}
	}

	public static final class id {
		public static final int alwaysScroll=2131755023;
		public static final int auto=2131755047;
		public static final int dark=2131755106;
		public static final int disabled=2131755024;
		public static final int icon_only=2131755103;
		public static final int light=2131755107;
		public static final int none=2131755030;
		public static final int normal=2131755025;
		public static final int standard=2131755104;
		public static final int wide=2131755105;
		public static final int adjust_height=2131755083;
		public static final int adjust_width=2131755084;
		public static final int gpuimage=2131755436;
		public static final int addImage=2131755434;
		public static final int button_choose_filter=2131755439;
		public static final int button_save=2131755440;
		public static final int rootRelativeFrame=2131755419;
		public static final int tool_bar=2131755184;
		public static final int tool_group_bar=2131755438;
		public static final int seekBar=2131755437;
		public static final int dialogContent=2131755441;
		public static final int tool_view=2131755443;
		public static final int cutTargetImageFrame=2131755425;
		public static final int tools_listview=2131755444;
		public static final int filterTargetImage;
		public static final int brightnessFilterSeeker;
		public static final int contrastFilterSeeker;
		public static final int monoFilterSeeker;
		public static final int toolBar=2131755432;
		public static final int mainRelativeFrame;
		public static final int mainContent;
		public static final int tripleHeightListBar;
		public static final int doubleHeightListBar;
		public static final int listview;
		public static final int cutTargetImage;
		public static final int cutButton;
		public static final int gridview;
		public static final int toolGridview;
		public static final int tabContent;
		public static final int stampThumbImage;
		public static final int filteredImage=2131755220;
		public static final int backgroundImage;
		public static final int filteredImageGroup=2131755218;
		public static final int filteredImageTitle=2131755221;
		public static final int filteredImageThumbnailTitle=2131755224;
		public static final int filteredImageThumbnail=2131755225;
		public static final int header;
		public static final int headerMenuItemSave;
		public static final int headerMenuItemRestore;
		public static final int headerMenuItemEnter;
		public static final int headerMenuItemCancel;
		public static final int upButton;
		public static final int downButton;
		public static final int trashButton;
		public static final int balanceFilterButton;
		
		static {
			filterTargetImage = 2131755426;
			brightnessFilterSeeker = 2131755429;
			contrastFilterSeeker = 2131755428;
			monoFilterSeeker = 2131755427;
			mainRelativeFrame = 2131755420;
			mainContent = 2131755421;
			tripleHeightListBar = 2131755422;
			doubleHeightListBar = 2131755423;
			listview = 2131755424;
			cutTargetImage = 2131755430;
			cutButton = 2131755431;
			gridview = 2131755433;
			toolGridview = 2131755435;
			tabContent = 2131755223;
			stampThumbImage = 2131755222;
			backgroundImage = 2131755219;
			header = 2131755394;
			headerMenuItemSave = 2131755458;
			headerMenuItemRestore = 2131755459;
			headerMenuItemEnter = 2131755460;
			headerMenuItemCancel = 2131755461;
			upButton = 2131755558;
			downButton = 2131755559;
			trashButton = 2131755560;
			balanceFilterButton = 2131755561;
		}		
	}
	public static final class integer {
		public static final int google_play_services_version = 2131623949;
	}
	public static final class layout {
		public static final int actionbar_tab_view_back = 2130968604;
		public static final int cell_tool_group_selector = 2130968627;
		public static final int cell_view_add_background_image;
		public static final int cell_view_add_filter_image = 2130968629;
		public static final int cell_view_add_stamp;
		public static final int cell_view_menu_tab;
		public static final int cell_view_separated_add_stamp;
		public static final int cell_view_tool_bar = 2130968633;
		public static final int fragment_activity_photo_edit;
		public static final int fragment_activity_photo_edit_balance_filter;
		public static final int fragment_activity_photo_edit_cut;
		public static final int fragment_activity_photo_edit_filter = 2130968707;
		public static final int fragment_add_background_image;
		public static final int fragment_add_filter_to_image = 2130968709;
		public static final int fragment_add_image = 2130968710;
		public static final int fragment_add_stamp;
		public static final int fragment_filtered_image_selection = 2130968712;
		public static final int fragment_image_filter = 2130968713;
		public static final int fragment_over_layer_dialog = 2130968714;
		public static final int fragmentary_view_flipper_background_image = 2130968716;
		public static final int fragmentary_view_flipper_filtered_image = 2130968717;
		public static final int fragmentary_view_tool_group_selector = 2130968718;
		public static final int header_activity_photo_edit = 2130968725;
		public static final int header_activity_photo_edit_balance_filter = 2130968726;
		public static final int header_activity_photo_edit_cut = 2130968727;
		public static final int header_activity_photo_edit_filter = 2130968728;
		public static final int header_common_item_cancel = 2130968729;
		public static final int popup_menu_bar_nofilters;
		public static final int popup_menu_bar_normal;
		
		static {
			cell_view_add_background_image = 2130968628;
			cell_view_add_stamp = 2130968630;
			cell_view_menu_tab = 2130968631;
			cell_view_separated_add_stamp = 2130968632;
			fragment_activity_photo_edit = 2130968704;
			fragment_activity_photo_edit_balance_filter = 2130968705;
			fragment_activity_photo_edit_cut = 2130968706;
			fragment_add_background_image = 2130968708;
			fragment_add_stamp = 2130968711;
			popup_menu_bar_nofilters = 2130968795;
			popup_menu_bar_normal = 2130968796;	
		}
	}
	public static final class raw {
		public static final int gtm_analytics = 2131165184;
		public static final int tone_cuver_sample = 2131165186;
	}

    public static final class string {
        public static final int action_settings = 2131230857;
        public static final int actionbar_button_back = 2131230858;
        public static final int common_google_play_services_api_unavailable_text = 2131230763;
        public static final int common_google_play_services_enable_button = 2131230764;
        public static final int common_google_play_services_enable_text = 2131230765;
        public static final int common_google_play_services_enable_title = 2131230766;
        public static final int common_google_play_services_install_button = 2131230767;
        public static final int common_google_play_services_install_text_phone = 2131230768;
        public static final int common_google_play_services_install_text_tablet = 2131230769;
        public static final int common_google_play_services_install_title = 2131230770;
        public static final int common_google_play_services_invalid_account_text = 2131230771;
        public static final int common_google_play_services_invalid_account_title = 2131230772;
        public static final int common_google_play_services_network_error_text = 2131230773;
        public static final int common_google_play_services_network_error_title = 2131230774;
        public static final int common_google_play_services_notification_ticker = 2131230775;
        public static final int common_google_play_services_resolution_required_text = 2131230776;
        public static final int common_google_play_services_resolution_required_title = 2131230777;
        public static final int common_google_play_services_restricted_profile_text = 2131230778;
        public static final int common_google_play_services_restricted_profile_title = 2131230779;
        public static final int common_google_play_services_sign_in_failed_text = 2131230780;
        public static final int common_google_play_services_sign_in_failed_title = 2131230781;
        public static final int common_google_play_services_unknown_issue = 2131230782;
        public static final int common_google_play_services_unsupported_text = 2131230783;
        public static final int common_google_play_services_unsupported_title = 2131230784;
        public static final int common_google_play_services_update_button = 2131230785;
        public static final int common_google_play_services_update_text = 2131230786;
        public static final int common_google_play_services_update_title = 2131230787;
        public static final int common_google_play_services_updating_text = 2131230788;
        public static final int common_google_play_services_updating_title = 2131230789;
        public static final int common_google_play_services_wear_update_text = 2131230790;
        public static final int common_open_on_phone = 2131230791;
        public static final int common_signin_button_text = 2131230792;
        public static final int common_signin_button_text_long = 2131230793;
        public static final int alert_add_photo_btn_camera;
        public static final int alert_add_photo_btn_cancel;
        public static final int alert_add_photo_btn_gallery;
        public static final int alert_add_photo_title;
        public static final int alert_button_no;
        public static final int alert_button_ok;
        public static final int alert_reach_limit_image_count_message;
        public static final int alert_reach_limit_image_count_title;
        public static final int download_confirm_message;
        public static final int download_confirm_title;
        public static final int download_error_message;
        public static final int downloading_message;
        public static final int finish_non_save_image_message;
        public static final int finish_non_save_image_title;
        public static final int finish_save_image_message;
        public static final int finish_save_image_title;
        public static final int no_camera_caputure_message;
        public static final int no_camera_caputure_title;
        public static final int no_camera_message;
        public static final int no_camera_title;
        public static final int no_sd_message;
        public static final int no_sd_title;
        public static final int photo_collage_toolbaritem_button_add_image = 2131231085;
        public static final int removeItem = 2131231287;
        public static final int starting;
        public static final int text_view_balance_filter_brightness = 2131231167;
        public static final int text_view_balance_filter_color = 2131231168;
        public static final int text_view_balance_filter_darkness = 2131231169;
        public static final int text_view_balance_filter_mono = 2131231170;
        public static final int text_view_balance_filter_sharp = 2131231171;
        public static final int text_view_balance_filter_soft = 2131231172;
        public static final int toast_cut_range_warning;
        public static final int toast_memory_warning;
        
        static {
        	alert_add_photo_btn_camera = 2131230876;
            alert_add_photo_btn_cancel = 2131230877;
            alert_add_photo_btn_gallery = 2131230878;
            alert_add_photo_title = 2131230879;
            alert_button_no = 2131230880;
            alert_button_ok = 2131230881;
        	alert_reach_limit_image_count_message = 2131230890;
            alert_reach_limit_image_count_title = 2131230891;
            download_confirm_message = 2131230973;
            download_confirm_title = 2131230974;
            download_error_message = 2131230975;
            downloading_message = 2131230976;
        	finish_non_save_image_message = 2131230996;
            finish_non_save_image_title = 2131230997;
            finish_save_image_message = 2131230998;
            finish_save_image_title = 2131230999;
            no_camera_caputure_message = 2131231070;
            no_camera_caputure_title = 2131231071;
            no_camera_message = 2131231072;
            no_camera_title = 2131231073;
            no_sd_message = 2131231074;
            no_sd_title = 2131231075;
            starting = 2131231159;
            toast_cut_range_warning = 2131231181;
            toast_memory_warning = 2131231182;            
        }
    }

    public static final class style {
        public static final int AnimationCustomDialog = 2131427505;
        public static final int AnimationDialog = 2131427506;
        public static final int AppBaseTheme = 2131427340;
        public static final int AppTheme = 2131427398;
        public static final int OCActivityTheme = 2131427583;
        public static final int OCBalanceFilterTextView = 2131427584;
    }

    public static final class styleable {
        public static final int[] AbsHListView = { android.R.attr.listSelector, 
        											android.R.attr.drawSelectorOnTop, 
        											android.R.attr.scrollingCache,
        											android.R.attr.cacheColorHint, 
        											android.R.attr.choiceMode, 
        											android.R.attr.smoothScrollbar,
        											R.attr.stackFromRight, 
        											R.attr.transcriptMode};
        
        public static final int AbsHListView_android_cacheColorHint = 3;
        public static final int AbsHListView_android_choiceMode = 4;
        public static final int AbsHListView_android_drawSelectorOnTop = 1;
        public static final int AbsHListView_android_listSelector = 0;
        public static final int AbsHListView_android_scrollingCache = 2;
        public static final int AbsHListView_android_smoothScrollbar = 5;
        public static final int AbsHListView_stackFromRight = 6;
        public static final int AbsHListView_transcriptMode = 7;
        public static final int[] HListView = { android.R.attr.entries, 
        										android.R.attr.divider, 
        										R.attr.dividerWidth,
                									R.attr.headerDividersEnabled, 
                									R.attr.footerDividersEnabled, 
                									R.attr.overScrollHeader,
                									R.attr.overScrollFooter, 
                									R.attr.measureWithChild };
        public static final int HListView_android_divider = 1;
        public static final int HListView_android_entries = 0;
        public static final int HListView_dividerWidth = 2;
        public static final int HListView_footerDividersEnabled = 4;
        public static final int HListView_headerDividersEnabled = 3;
        public static final int HListView_measureWithChild = 7;
        public static final int HListView_overScrollFooter = 6;
        public static final int HListView_overScrollHeader = 5;
        public static final int[] LoadingImageView = { R.attr.imageAspectRatioAdjust, 
																R.attr.imageAspectRatio, 
																R.attr.circleCrop };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = { R.attr.buttonSize, 
        												 R.attr.colorScheme,
        												 R.attr.scopeUris };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
