/*
 * Generates an Ext JS model definition from a Java class by reflection and saves it as a .js file.
 * main loads the class by name, getModel turns each declared field into an entry via
 * getFieldDefinition using the type table filled in the constructor, and write2File stores the
 * result. For a class Foo with Integer id and String name and package app.model the output is
 * Ext.define('app.model.Foo',{extend:'Ext.data.Model',fields:[{name:'id',type:'int'},{name:'name',type:'string'}]});
 */
package ru.galnolix.archive.extcommons.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Класс для генерации Ext Js Model из POJO - объекта.
 */
public class Pojo2ExtModel {

    /**
     * Keyed by simple class name, so primitives such as int, whose simple name is int, find no
     * entry.
     */
    private final HashMap<String, String> javaTypesToExtTypes = new HashMap<>();

    /**
     * Expects the class name, then the Ext package; fewer args or "-help" print usage.
     */
    public static void main(String[] args) throws Exception {
        // Only the first two arguments are read; extra ones are ignored.
        if (args.length < 2) {
            printHelp();
            return;
        }
        String className = args[0];
        if ("-help".equals(className)) {
            printHelp();
            return;
        }
        String extPkg = args[1];
        System.setSecurityManager(null);
        System.out.println("print class path: ");
        System.out.println(System.getProperty("java.class.path"));
        System.out.println("ok, try to find: " + className);
        // Throws ClassNotFoundException, passed out of main, when the class is not on the
        // classpath.
        Class clazz = Class.forName(className);
        Pojo2ExtModel converter = new Pojo2ExtModel();
        String model = converter.getModel(clazz, extPkg);
        System.out.println(model);
        converter.write2File(model, clazz.getSimpleName());
    }

    public Pojo2ExtModel() {
        javaTypesToExtTypes.put("Integer", "int");
        javaTypesToExtTypes.put("String", "string");
        javaTypesToExtTypes.put("Date", "date");
        javaTypesToExtTypes.put("Long", "int");
        javaTypesToExtTypes.put("Boolean", "boolean");
    }

    private void write2File(String model, String fName) throws Exception {
        fName += ".js";
        File file = new File(fName);
        // An existing file is left untouched, though the model was already printed.
        if (file.exists()) {
            System.out.println("Файл существует");
            return;
        }
        BufferedOutputStream outStr = new BufferedOutputStream(new FileOutputStream(file));
        // getBytes() encodes with the platform default charset.
        outStr.write(model.getBytes());
        outStr.close();
    }

    private String getFieldDefinition(String fieldName, String fieldType, String defValue) {
        String def = "";
        def += "{";
        def += "name:'"+fieldName+"',";
        def += "type:'"+fieldType+"'";
        // getModel always passes null, so defaultValue is never emitted by this class.
        if (defValue != null) {
            def += ",";
            def += "defaultValue:'"+defValue+"'";
        }
        def += "}";
        return def;
    }

    private String getModel(Class clazz, String extPkg) {
        String extModel = "";
        String extClname = extPkg + "." + clazz.getSimpleName();
        extModel +=  "Ext.define('"+extClname+"',{";
        extModel += "extend:'Ext.data.Model',";
        extModel += "fields:[";
        boolean first = true;
        for (Field f : clazz.getDeclaredFields()) {
            // The first flag puts commas only between entries; a class with no declared fields
            // gives fields:[].
            if (first) {
                first = false;
            } else {
                extModel += ",";
            }
            // A type missing from the table yields null, which concatenation writes as
            // type:'null'.
            extModel += getFieldDefinition(f.getName(), javaTypesToExtTypes.get(f.getType().getSimpleName()), null);
        }
        extModel += "]});";
        return extModel;
    }

    private static void printHelp() {
        System.out.println("Ext.js model generator");
        System.out.println("Using: ");
        System.out.println("java -classpath <path to ext-commons.jar>;<path to jar with entities>;<path to core-model.jar> ru.galnolix.archive.extcommons.utils.Pojo2ExtModel <entity class name> <package for generated extjs model>");
    }
}
