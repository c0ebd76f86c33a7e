package com.telteria.ptg;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary=0x7f050036;

    public static int colorPrimaryDark=0x7f050037;

    public static int iconBackground=0x7f050068;

    public static int splashscreen_background=0x7f050254;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background=0x7f07006f;

    public static int node_modules_exporouter_assets_error=0x7f070097;

    public static int node_modules_exporouter_assets_file=0x7f070098;

    public static int node_modules_exporouter_assets_forward=0x7f070099;

    public static int node_modules_exporouter_assets_pkg=0x7f07009a;

    public static int node_modules_exporouter_assets_sitemap=0x7f07009b;

    public static int node_modules_exporouter_assets_unmatched=0x7f07009c;

    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_backicon=0x7f07009d;

    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_backiconmask=0x7f07009e;

    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_clearicon=0x7f07009f;

    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_closeicon=0x7f0700a0;

    public static int node_modules_reactnavigation_elements_lib_commonjs_assets_searchicon=0x7f0700a1;

    public static int rn_edit_text_material=0x7f0700b3;

    public static int splashscreen_logo=0x7f0700b5;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f090034;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;

    public static int ic_launcher_foreground=0x7f0c0001;

    public static int ic_launcher_round=0x7f0c0002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_spacemonoregular=0x7f0e0000;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0f0023;

    public static int expo_runtime_version=0x7f0f0055;

    public static int expo_splash_screen_resize_mode=0x7f0f0056;

    public static int expo_splash_screen_status_bar_translucent=0x7f0f0057;

    public static int expo_system_ui_user_interface_style=0x7f0f0058;

    public static int notification_text=0x7f0f00b5;

    public static int notifivation_text=0x7f0f00b6;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f10000a;

    public static int ResetEditText=0x7f100144;

    public static int Theme_App_SplashScreen=0x7f100213;
  }
}
