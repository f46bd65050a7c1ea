package com.prineno.swissarena.resources;

public final class R {
  private R() { }


  public static final class drawable {
    private drawable() { }

    public static final int notification_icon = 2131034140;
    
    public static final int notify_icon_small_q = 2131034145;
  }

  public static final class raw {
    private raw() { }

    public static final int boing = 2131361792;
  }

  public static final class string {
    private string() { }

    public static final int appcenter_app_secret = 2131427329;
    public static final int appcenter_initial_log_level = 2131427349;
    public static final int appcenter_startup_type = 2131427350;
    public static final int appcenter_use_crashes = 2131427351;
    public static final int appcenter_use_distribute = 2131427352;
  }
}
