package com.talritra.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int talritra_background = 2130837506;

    public static int talritra_navy = 2130837507;

    public static int talritra_teal = 2130837508;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2130968576;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131296256;

    public static int connection_error_message = 2131296257;

    public static int connection_error_title = 2131296258;

    public static int download_failed = 2131296259;

    public static int download_started = 2131296260;

    public static int download_unsupported = 2131296261;

    public static int file_chooser_unavailable = 2131296262;

    public static int no_external_app = 2131296263;

    public static int renderer_error = 2131296264;

    public static int retry = 2131296265;

    public static int secure_connection_error = 2131296266;

    public static int server_error = 2131296267;

    public static int upload_camera_unavailable = 2131296269;

    public static int upload_source = 2131296270;

    public static int upload_take_photo = 2131296271;

    public static int voice_choice = 2131296272;

    public static int voice_engine = 2131296273;

    public static int voice_label = 2131296274;

    public static int voice_loading = 2131296275;

    public static int voice_no_engine = 2131296276;

    public static int voice_none = 2131296277;

    public static int voice_preview = 2131296278;

    public static int voice_preview_error = 2131296279;

    public static int voice_quality_high = 2131296280;

    public static int voice_quality_standard = 2131296281;

    public static int voice_ready = 2131296282;

    public static int voice_settings_help = 2131296283;

    public static int voice_settings_title = 2131296284;

    public static int voice_use = 2131296285;

    private string() {}
  }

  public static final class style {
    public static int Theme_Talritra = 2131361797;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131492864;

    public static int upload_photo_paths = 2131492865;

    private xml() {}
  }
}
