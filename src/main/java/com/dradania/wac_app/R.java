package com.dradania.wac_app;

/** Auto-generated resources reference. */
public final class R {

  private R() {}

  public static final class drawable {

    private drawable() {}

    public static int ic_launcher_background = 2131165305;

    public static int ic_launcher_foreground = 2131165306;

    public static int ic_notification = 2131165307;

    public static int launch_background = 2131165311;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int babyg_turquoise = 2131558400;

    public static int babyg_turquoise_background = 2131558401;

    public static int babyg_turquoise_foreground = 2131558402;

    public static int babyg_white = 2131558403;

    public static int babyg_white_background = 2131558404;

    public static int babyg_white_foreground = 2131558405;

    public static int casio_blue = 2131558406;

    public static int casio_blue_background = 2131558407;

    public static int casio_blue_foreground = 2131558408;

    public static int casio_white = 2131558409;

    public static int casio_white_background = 2131558410;

    public static int casio_white_foreground = 2131558411;

    public static int edifice_darkblue = 2131558412;

    public static int edifice_darkblue_background = 2131558413;

    public static int edifice_darkblue_foreground = 2131558414;

    public static int edifice_white = 2131558415;

    public static int edifice_white_background = 2131558416;

    public static int edifice_white_foreground = 2131558417;

    public static int gshock_black = 2131558418;

    public static int gshock_black_background = 2131558419;

    public static int gshock_black_foreground = 2131558420;

    public static int gshock_red = 2131558421;

    public static int gshock_red_background = 2131558422;

    public static int gshock_red_foreground = 2131558423;

    public static int ic_launcher = 2131558424;

    public static int mrg_black = 2131558425;

    public static int mrg_black_background = 2131558426;

    public static int mrg_black_foreground = 2131558427;

    public static int mrg_white = 2131558428;

    public static int mrg_white_background = 2131558429;

    public static int mrg_white_foreground = 2131558430;

    public static int oceanus_blue = 2131558431;

    public static int oceanus_blue_background = 2131558432;

    public static int oceanus_blue_foreground = 2131558433;

    public static int oceanus_white = 2131558434;

    public static int oceanus_white_background = 2131558435;

    public static int oceanus_white_foreground = 2131558436;

    public static int protrek_green = 2131558437;

    public static int protrek_green_background = 2131558438;

    public static int protrek_green_foreground = 2131558439;

    public static int protrek_white = 2131558440;

    public static int protrek_white_background = 2131558441;

    public static int protrek_white_foreground = 2131558442;
  }

  public static final class string {

    private string() {}

    public static int aep_launch_environment_id = 2131689499;

    public static int aep_launch_mode = 2131689500;

    public static int aep_launch_rsid_cn = 2131689501;

    public static int aep_launch_rsid_others = 2131689502;

    public static int aep_launch_rsid_ru = 2131689503;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131689515;

    public static int default_web_client_id = 2131689548;

    public static int gcm_defaultSenderId = 2131689619;

    public static int google_api_key = 2131689620;

    public static int google_app_id = 2131689621;

    public static int google_crash_reporting_api_key = 2131689622;

    public static int google_storage_bucket = 2131689623;

    public static int project_id = 2131689729;
  }

  public static final class style {

    private style() {}

    public static int LaunchTheme = 2131755175;

    public static int NormalTheme = 2131755177;

    public static int Ucrop_CropTheme = 2131755329;
  }

  public static final class xml {

    private xml() {}

    public static int provider_paths = 2131886083;
  }
}
