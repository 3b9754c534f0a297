/*
 * Tests the Pojo2ExtModel command-line tool by calling its main with System.out redirected to a
 * UTF-8 buffer. It checks that the Ext model for AdmUser is printed and also written to AdmUser.js
 * in the working directory. It also checks that a second run leaves an existing file unchanged,
 * and that usage text appears with no arguments or with -help.
 */
package ru.galnolix.archive.extcommons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class Pojo2ExtModelTest {

    private static final String MODEL = "Ext.define('app.model.AdmUser',{extend:'Ext.data.Model',fields:["
            + "{name:'id',type:'int'},{name:'login',type:'string'},{name:'name',type:'string'}]});";

    private String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            Pojo2ExtModel.main(args);
        } finally {
            // Restoring the stream in finally keeps later output on the console even if main
            // throws.
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void writesModelOnceAndKeepsExistingFile() throws Exception {
        // The tool writes into the current directory, so the file is deleted in finally.
        File js = new File("AdmUser.js");
        try {
            assertTrue(run("ru.galnolix.archive.core_model.table.adm.AdmUser", "app.model").contains(MODEL));
            assertEquals(MODEL, new String(Files.readAllBytes(js.toPath()), "UTF-8"));
            // Replacing the content with "old" lets the second run show that it does not overwrite
            // an existing file.
            Files.write(js.toPath(), "old".getBytes());
            assertTrue(run("ru.galnolix.archive.core_model.table.adm.AdmUser", "app.model").contains("Файл существует"));
            assertEquals("old", new String(Files.readAllBytes(js.toPath())));
        } finally {
            js.delete();
        }
    }

    @Test
    public void printsUsage() throws Exception {
        assertTrue(run().contains("Using: "));
        assertTrue(run("-help").contains("Pojo2ExtModel <entity class name>"));
    }
}
