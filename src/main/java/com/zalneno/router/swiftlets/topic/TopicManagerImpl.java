/*
 * Stores durable objects for the topic manager as one serialized file per name, each named the key
 * plus ".durable", in the directory named by the configuration. startup must run first: it stores
 * the configuration that every path getter reads and creates that directory. loadDurables migrates
 * an older single-file store, a serialized HashMap, into per-name files through saveDurable and
 * renames it; otherwise it rebuilds the map from the directory. saveDurable and deleteDurable then
 * keep single entries in step.
 */
package com.zalneno.router.swiftlets.topic;

import com.zalneno.mgmt.Configuration;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.topic.TopicManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TopicManagerImpl extends TopicManager {
    
    static final String PROP_DIR_DURABLE_STORE  =   "durablestore.directory";
    static final String PROP_FILE_DURABLE_STORE  =   "durablestore.file";
    
    /**
     * Set only by startup; the two path getters read it, so calling them earlier throws
     * NullPointerException.
     */
    Configuration config = null;

    static final String PROP_TOPIC_NAMES        =   "topics.names";
   
    public Configuration getConfigurationTemplate() {
        return ConfigFactory.createTemplate();
    }

    static final String DURABLE_FILE_EXT = ".durable";
    
    private File getDurableStoreFile()
        throws IOException    
    {
        return new File((String) config.getProperty(PROP_FILE_DURABLE_STORE).getValue());
    }

    private File getDurableStoreDir()
        throws IOException    
    {
        return new File((String) config.getProperty(PROP_DIR_DURABLE_STORE).getValue());
    }
        
    private void convertOldDurables(HashMap durables)
        throws IOException
    {
        // Each entry becomes its own file, so an entry "sub1" ends up as "sub1.durable" in the
        // store directory.
        Iterator iter = durables.entrySet().iterator();
        Map.Entry entry;
        String name;
        Serializable object;
        while (iter.hasNext()) {
            entry = (Map.Entry)iter.next();
            name = (String)entry.getKey();
            object = (Serializable)entry.getValue();
            System.out.println("    Storing: " + name + DURABLE_FILE_EXT);
            saveDurable(name, object);
        }
    
    }
    
    private HashMap loadDurableFiles()
        throws IOException
    {
        HashMap ret = new HashMap();
        File dir = getDurableStoreDir();
        // listFiles gives null when the path is not a readable directory, which leaves the map
        // empty.
        File[] files = dir.listFiles();
        if (files != null) {
            String name;
            Serializable object;
            ObjectInputStream in;
            for (int i =0; i < files.length; i++) {
                name = files[i].getName();
                // Files without the extension are skipped, so other files can share the directory.
                if (name.endsWith(DURABLE_FILE_EXT)) {
                    in = new ObjectInputStream(new FileInputStream(files[i]));
                    object = null;
                    try {
                        object = (Serializable)in.readObject();
                    } catch (ClassNotFoundException e) {
                        // ClassNotFoundException is wrapped so callers deal with a single
                        // IOException type.
                        throw new IOException(e.toString());
                    } finally {
                        in.close();
                    }

                    // Strips the extension to recover the key saveDurable was given, e.g.
                    // "sub1.durable" becomes "sub1".
                    ret.put(name.substring(0, name.indexOf(DURABLE_FILE_EXT)), object);

                }
            }
        }
        return ret;
    }    
    
    protected HashMap loadDurables()
        throws IOException
    {
        HashMap ret = null;
        File file = getDurableStoreFile();
        // An existing store file marks the old layout; its absence means the per-file layout is
        // read instead.
        if (file.exists()) {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                ret = (HashMap)in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e.toString());
            } finally {
                in.close();
            }
            System.out.println("*** Old version of durable store found: " 
                + file.getAbsoluteFile()); 
            System.out.println("*** Converting to new format ...");
            // The map is written out as individual files before the old file is moved aside, so
            // its contents exist in the new layout first.
            convertOldDurables(ret);
            // The old store is kept beside the original with "-old" appended, e.g. "durables.dat"
            // becomes "durables.dat-old", so a later start no longer finds it.
            File oldFile = new File(file.getPath() + "-old");
            System.out.println("*** Renaming old durable store to: "
                + oldFile.getAbsoluteFile());                
            file.renameTo(oldFile);                                
            System.out.println("*** done.");                
        } else {
            ret = loadDurableFiles();
        }
        return ret;
    }
    
    protected void saveDurable(String name, Serializable object)
        throws IOException
    {
        File file = new File(getDurableStoreDir(), name + DURABLE_FILE_EXT);

        // FileOutputStream truncates any existing file, so saving a name again replaces its
        // earlier object.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
    }
    
    protected void deleteDurable(String name)
        throws IOException
    {
        File file = new File(getDurableStoreDir(), name + DURABLE_FILE_EXT);
        // File.delete returns false rather than throwing when the file is absent, so an unknown
        // name is silently ignored.
        file.delete();
    }

    protected void startup(Configuration config) 
        throws SwiftletException
    { 
        this.config = config;
        try { 
            
            File dir = new File((String)config.getProperty(PROP_DIR_DURABLE_STORE).getValue());
            if (dir.exists()) {            
            
            }
            // mkdirs also creates missing parent directories and does nothing when the directory
            // already exists.
            dir.mkdirs();
    
        }
        catch(Exception ex) {
            // Any failure, including a missing property, is reported as a SwiftletException
            // carrying only the message.
            throw new SwiftletException(ex.getMessage());
        }
    
        super.startup(config);
    }
}
