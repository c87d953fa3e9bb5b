/*
 * Lazily created singleton that loads icon.properties, a map from keys to image resource paths,
 * from this class's package. createImageIcon turns a key into an ImageIcon. It returns null when
 * the key is absent or loading fails. If the file cannot be loaded, the stack trace is printed and
 * the map stays empty, so every lookup then yields null.
 */
package com.zalneno.admin.explorer.navigator;

import com.zalneno.tools.swing.util.IconFactory;

import java.io.InputStream;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * <pre>
 *   文件名 ：NodeIconFactory.java
 *   用途 ：扩展IconFactory类，用来得到一个给定Entroy的icon
 * </pre>
 */
public class NodeIconFactory extends IconFactory
{
   //属性文件，存放entry和icon的对应关系
   Properties prop = null;

   private static NodeIconFactory instance = null; //NodeIconFactory实例

   /**
   * NodeIconFactory构造器，创建NodeIconFactory实例
   */
   protected NodeIconFactory()
   {
      // The relative name resolves against this class's package.
      try (InputStream in = NodeIconFactory.class.getResourceAsStream("icon.properties"))
      {
         prop = new Properties();
         prop.load(in);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
   * 获得NodeIconFactory实例
   * @return NodeIconFactory实例
   */
   public static NodeIconFactory getInstance()
   {
      if (instance == null)
        instance = new NodeIconFactory();
      return instance;
   }

   /**
   * 根据一个entry获得相应的ImageIcon，该entry在properties文件中与某个icon对应
   * @param key Entry对应的key
   * @return icon
   */
   protected ImageIcon createImageIcon(String key)
   {
       ImageIcon icon = null;

       try
       {
           // An unknown key leaves icon null without touching resources.
           String path = prop.getProperty(key);
           if (path != null)
           {
              // Any exception while building the icon is swallowed and null is returned.
              icon = new ImageIcon(NodeIconFactory.class.getResource(path));
           }
       }
       catch (Exception e)
       {
       }

       return icon;
   }
}
