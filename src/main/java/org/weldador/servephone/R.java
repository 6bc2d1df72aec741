package org.weldador.servephone;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int midnight = 2130837508;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_fg = 2130968582;

    public static int ic_stat_phone = 2130968583;

    public static int space_bg = 2130968597;
  }

  public static final class font {
    private font() {}

    public static int exo2 = 2131034112;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;
  }

  public static final class style {
    private style() {}

    public static int Phone = 2131427333;
  }
}
