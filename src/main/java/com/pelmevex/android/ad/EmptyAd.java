/*
 * Ad subclass built with the tag "empty", whose getType returns null.
 */
package com.pelmevex.android.ad;

public class EmptyAd extends AbstractAd
{
  public EmptyAd(AdConfig ad)
  {
    super(ad, "empty");
  }

  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }

  public String getType()
  {
    return null;
  }
}
