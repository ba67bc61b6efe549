/*
 * Final subclass of f_2 adding one public mutable long field, value.
 */
package core;

import y.f_2;

public final class Counter extends f_2
{
  public long value;
  
  public Counter(int mode)
  {
    super(mode);
  }
}
