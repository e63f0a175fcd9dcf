/*
 * Keeps whole jars in memory and serves classes and resources from them. addJar reads each entry
 * of a jar held as bytes into a map from entry name to bytes. findClass and getResourceAsStream
 * only look names up in that map, so a jar must be added before anything in it is requested. A
 * later jar replaces entries of the same name.
 */
package com.zalrorel.message.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class JarClassLoader extends ClassLoader
{
  /**
   * Keys are entry names with slashes, such as "a/b/C.class". Only addJar writes the map; the two
   * lookups only read it.
   */
  private final Map<String, byte[] > resMap = new HashMap< String, byte[] >();
  public JarClassLoader( ClassLoader prt )
  {
    super( prt );
  }

  public void addJar( byte[] jar )
  {
    try
    {
      JarInputStream jarInput = new JarInputStream( new ByteArrayInputStream( jar ) );
      byte[] buf = new byte[ 1024*10 ];
      JarEntry je;

      // JarInputStream reads the manifest itself, so the entries looped over here are the
      // remaining ones.
      for( je = jarInput.getNextJarEntry(); null != je; je = jarInput.getNextJarEntry() )
      {
        String n = je.getName();
        
        try
        {
          List< byte[] > parts = new ArrayList< byte[] >();
          int count = 0;
          // read returns up to buf.length bytes of the current entry and -1 at its end. Each chunk
          // is copied out because buf is reused: a 25,000-byte entry might arrive as 10240, 10240
          // and 4520 bytes.
          int actLen = jarInput.read( buf );
          
          while( actLen > 0 )
          {
            byte[] bpart = new byte[ actLen ];
            System.arraycopy( buf, 0, bpart, 0, actLen );
            parts.add( bpart );
            count += actLen;
            actLen = jarInput.read( buf );
          }

          // The chunks are joined in order into one array of exactly count bytes.
          byte b[] = new byte[ count ];
          int in = 0;
          
          for( int i=0; i<parts.size(); i++ )
          { 
            byte[] bpart = parts.get( i );
            System.arraycopy( bpart, 0, b, in, bpart.length );
            in += bpart.length;
          }

          resMap.put( n, b );
        }
        catch( Exception ex )
        {
          System.out.println( ex );
          throw new IllegalStateException( "Cannot read jar entry " + n, ex );
        }
      }
      jarInput.close();
    }
    catch( Throwable e )
    {
      e.printStackTrace( System.out );
      throw new IllegalArgumentException( "Cannot load jar", e );
    }
  }
  /**
   * Only names from added jars are served. Any other name gives null without asking the parent
   * loader.
   */
  @Override public InputStream getResourceAsStream( String nm )
  {
    byte[] b = resMap.get( nm );
    
    if( null == b )
    {
      return null;
    }
    else
    {
      return( new ByteArrayInputStream( b ) );
    }
  }
  /**
   * The inherited loadClass calls this only after the parent loader fails. For example, "a.b.C" is
   * looked up as "a/b/C.class".
   */
  @Override protected Class< ? > findClass( String name ) throws ClassNotFoundException
  {
    String path = name.replace( '.', '/' )+".class";

    byte[] b = resMap.get( path );
    
    if( null == b )
    {
      throw new ClassNotFoundException( "Class:"+name+" not found" );
    }
    return( defineClass( name, b, 0, b.length ) );
  }
}
