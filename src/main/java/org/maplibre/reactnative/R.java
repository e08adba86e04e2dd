package org.maplibre.reactnative;

public final class R {

  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int default_marker = 0x7f080151;
    public static int empty = 0x7f08015b;
    public static int empty_drawable = 0x7f08015c;
  }

}
