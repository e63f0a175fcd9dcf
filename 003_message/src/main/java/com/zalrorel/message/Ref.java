package com.zalrorel.message;

/**
 * hivatkozas csak 
 */
public class Ref
{
  public Ref()
  {
  }
}
