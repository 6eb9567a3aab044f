package unnamed;

import android.graphics.drawable.Drawable;

import java.io.InputStream;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

/*
 * DrawableLoader.java
 * 
 * Interface describing a strategy for loading a drawable from an underlying
 * source. Each loader is expected to be able to decode an InputStream into
 * a Drawable, and to be able to load from a given resource path into a Drawable.
 * The way to load the given path, is for the loader to decide.
 */
public interface DrawableLoader {

  /**
   * Count limits and default size describe the loader; how callers apply them is for the caller to
   * decide.
   */
  public int getMaxCount();
  public int getMinCount();
  public int getDefaultSize();
  public String getName();

  /**
   * Turns a size in bytes or units into display text, in the loader's own format.
   */
  public String formatSize( long size );

  /**
   * Both load paths report failure through LoadException rather than returning null.
   */
  public Drawable loadDrawable(String uri) throws BitmapTileSourceBase.LowMemoryException;
  
  public Drawable decodeDrawable(InputStream is) throws BitmapTileSourceBase.LowMemoryException;
}
