package com.welletec.resources2;

/**
 * Fixed shader resource ids. They must stay in step with the packaged resources.
 */
public final class ResourceIds {
  public static final class ShaderIds {
    public static final int per_pixel_fragment_shader = 2131165184;
    public static final int per_pixel_vertex_shader = 2131165185;
    public static final int sphere = 2131165186;
  }
}
