/*
 * Builds the configuration template for the trace swiftlet: a list of trace spaces, each with an
 * on/off switch and its own nested list of predicates that pair a pattern with an output file. Any
 * exception is printed and whatever was built so far is returned, which is null if the failure
 * happens before the Configuration exists.
 */
package com.zalneno.router.swiftlets.trace;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.MetaData;
import com.zalneno.mgmt.Property;

public class ConfigFactory {
    
    public static Configuration createTemplate() 
    {
        Configuration config = null;
        try { 
            Property prop;
            MetaData meta = new MetaData("跟踪子服务", "示例厂商", "2.0.0","提供跟踪信息");
    
            // The internal name and implementing class tie this template to the trace swiftlet at
            // runtime.
            meta.setName("sys$trace");
            meta.setClassName("com.zalneno.router.swiftlets.trace.TraceSwiftletImpl");
            
            config = new Configuration(meta);
            
            // 在配置中需要的跟踪区块...
            String name = "spaces";
            String displayName = "区块";
            
            // Acts as the prototype for every element of the space list created below.
            Entity spaces = new Entity(name, displayName, 
                                  "每个空间的属性", null);
                                  
            prop = new Property("enabled");
            prop.setType(Boolean.class);
            prop.setDisplayName("运行跟踪");
            prop.setDescription("");
            // Tracing is off by default, so a new space writes nothing until enabled.
            prop.setDefaultValue(new Boolean(false));
            spaces.addProperty(prop.getName(), prop);
           
           // 跟踪区块列表
           EntityList spaceList = new EntityList("spaces", "跟踪区块", "", null, spaces);
           // Registering the list makes spaces a top-level section of the configuration.
           config.addEntity(spaceList);

           // 在区块中需要的一系列的谓词属性
           Entity predicates = new Entity("predicates", "谓词属性", "", null);
                                  
           prop = new Property("filename");
           prop.setType(String.class);
           prop.setDisplayName("输出文件");
           prop.setDescription("输出文件");
           // Both predicate fields are mandatory, since a destination needs a file to write to and
           // a pattern to match.
           prop.setMandatory(true);
           predicates.addProperty(prop.getName(), prop);
           
           prop = new Property("value");
           prop.setType(String.class);
           prop.setDisplayName("谓词");
           prop.setDescription("");
           prop.setMandatory(true);
           predicates.addProperty(prop.getName(), prop);
    
           // 谓词列表
           EntityList predicateList = 
                new EntityList("predicates", "谓词", "", null, predicates, true, true);
           // Attached to the space prototype, so each space carries its own predicate list.
           spaces.addEntity(predicateList);
           
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return config;
    }
}
