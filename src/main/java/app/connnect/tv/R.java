package app.connnect.tv;

public final class R {
  private R() {}

  public static final class color {
    public static int activityBackground = 0x7f06001b;

    public static int colorPrimary = 0x7f060032;

    public static int iconBackground = 0x7f06006a;

    public static int splashscreen_background = 0x7f0603b5;

    private color() {}
  }

  public static final class drawable {
    public static int __brand_logos_connnectbadgennnwhite = 0x7f080028;

    public static int __brand_logos_connnectlogotypewhite = 0x7f080029;

    public static int assets_defaultloop_01ownascreen = 0x7f080079;

    public static int assets_defaultloop_02youradhere = 0x7f08007a;

    public static int ic_launcher_background = 0x7f0800ea;

    public static int rn_edit_text_material = 0x7f080190;

    public static int splashscreen_logo = 0x7f080197;

    public static int tv_banner = 0x7f08019b;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0048;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;

    public static int ic_launcher_round = 0x7f0f0002;

    private mipmap() {}
  }

  public static final class raw {
    public static int __node_modules_expogooglefonts_opensans_400regular_opensans_400regular = 0x7f110000;

    public static int __node_modules_expogooglefonts_opensans_600semibold_opensans_600semibold = 0x7f110001;

    public static int __node_modules_expogooglefonts_opensans_700bold_opensans_700bold = 0x7f110002;

    public static int keep = 0x7f110003;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f12001d;

    public static int expo_splash_screen_resize_mode = 0x7f12009d;

    public static int react_native_dev_server_ip = 0x7f120123;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f13000d;

    public static int Theme_App_SplashScreen = 0x7f130287;

    private style() {}
  }
}
