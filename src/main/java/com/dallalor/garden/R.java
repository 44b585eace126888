package com.dallalor.garden;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launch_screen_background = 2131099758;
  }

  public static final class drawable {
    private drawable() {}

    public static int __node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230760;

    public static int __node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230761;

    public static int __node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230762;

    public static int __node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230763;

    public static int __node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230764;

    public static int launch_screen = 2131230906;

    public static int lumeyard_splash_icon = 2131230907;

    public static int rn_edit_text_material = 2131230985;

    public static int src_assets_branding_lumeyardappicon1024 = 2131230987;

    public static int src_assets_branding_lumeyardsplashicon = 2131230988;

    public static int src_assets_images_controllergenericv2 = 2131230989;

    public static int src_assets_images_fountainv2 = 2131230990;

    public static int src_assets_images_garagev2 = 2131230991;

    public static int src_assets_images_gatev2 = 2131230992;

    public static int src_assets_images_homegeometrybackground = 2131230993;

    public static int src_assets_images_irrigationv2 = 2131230994;

    public static int src_assets_images_lightcolorwheel = 2131230995;

    public static int src_assets_images_lightdailydinner = 2131230996;

    public static int src_assets_images_lightdailyglimmer = 2131230997;

    public static int src_assets_images_lightdailypathway = 2131230998;

    public static int src_assets_images_lightdailytwilight = 2131230999;

    public static int src_assets_images_lightdailywarmwhite = 2131231000;

    public static int src_assets_images_lighteffects_aurora = 2131231001;

    public static int src_assets_images_lighteffects_autumn_flow = 2131231002;

    public static int src_assets_images_lighteffects_candle = 2131231003;

    public static int src_assets_images_lighteffects_celebration_confetti = 2131231004;

    public static int src_assets_images_lighteffects_christmas_marquee = 2131231005;

    public static int src_assets_images_lighteffects_dream_breathe = 2131231006;

    public static int src_assets_images_lighteffects_dream_crossfade = 2131231007;

    public static int src_assets_images_lighteffects_dream_wipe = 2131231008;

    public static int src_assets_images_lighteffects_fire = 2131231009;

    public static int src_assets_images_lighteffects_firefly = 2131231010;

    public static int src_assets_images_lighteffects_halloween_twinkle = 2131231011;

    public static int src_assets_images_lighteffects_ice_snowfall = 2131231012;

    public static int src_assets_images_lighteffects_moonlight_wave = 2131231013;

    public static int src_assets_images_lighteffects_neon_dual_comet = 2131231014;

    public static int src_assets_images_lighteffects_neon_multi_chase = 2131231015;

    public static int src_assets_images_lighteffects_neon_scanner = 2131231016;

    public static int src_assets_images_lighteffects_new_year_fireworks = 2131231017;

    public static int src_assets_images_lighteffects_new_year_fireworks_plus = 2131231018;

    public static int src_assets_images_lighteffects_ocean_waves = 2131231019;

    public static int src_assets_images_lighteffects_pastel_cloud = 2131231020;

    public static int src_assets_images_lighteffects_rainbow_chase = 2131231021;

    public static int src_assets_images_lighteffects_rainbow_cycle = 2131231022;

    public static int src_assets_images_lighteffects_rainbow_marquee = 2131231023;

    public static int src_assets_images_lighteffects_romance_breathe = 2131231024;

    public static int src_assets_images_lighteffects_romance_pulse = 2131231025;

    public static int src_assets_images_lighteffects_snowfall = 2131231026;

    public static int src_assets_images_lighteffects_spring_flow = 2131231027;

    public static int src_assets_images_lighteffects_starlight_comet = 2131231028;

    public static int src_assets_images_lighteffects_starlight_twinkle = 2131231029;

    public static int src_assets_images_lighteffects_sunrise = 2131231030;

    public static int src_assets_images_lighteffects_sunset = 2131231031;

    public static int src_assets_images_lighteffects_warm_white_breathe = 2131231032;

    public static int src_assets_images_lightgroupthumbnail = 2131231033;

    public static int src_assets_images_lightsceneaurora = 2131231034;

    public static int src_assets_images_lightscenefestival = 2131231035;

    public static int src_assets_images_lightscenehearth = 2131231036;

    public static int src_assets_images_lightsceneocean = 2131231037;

    public static int src_assets_images_lightscenesunrise = 2131231038;

    public static int src_assets_images_nightgardenhero = 2131231039;

    public static int src_assets_images_sunsetstripthumbnail = 2131231040;

    public static int src_assets_images_valvev2 = 2131231041;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361862;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131755008;
  }

  public static final class string {
    private string() {}

    public static int APP_ENV = 2131820544;

    public static int SUPABASE_PUBLISHABLE_KEY = 2131820545;

    public static int SUPABASE_URL = 2131820546;

    public static int app_name = 2131820576;

    public static int bluetooth_permission = 2131820578;

    public static int camera_permission = 2131820591;

    public static int location_permission = 2131820676;

    public static int microphone_permission = 2131820719;

    public static int photos_permission = 2131820793;

    public static int react_native_dev_server_ip = 2131820796;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886093;
  }
}
