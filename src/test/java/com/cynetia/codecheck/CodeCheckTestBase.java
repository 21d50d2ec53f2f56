package com.cynetia.codecheck;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/* A work folder per test: src with a package.xml, and cc, a copy of setup/, as the settings name them */
abstract class CodeCheckTestBase {

    @TempDir Path dir;
    Path src, cc;

    @BeforeEach
    void setUpWorkFolders() throws Exception {
        // PropertiesSetup holds static settings shared by every test, so all of them are reset to
        // null before each test. field.set(null, null) only works while every public field is
        // static and non-primitive.
        for (Field field : PropertiesSetup.class.getFields()) field.set(null, null);
        src = dir.resolve("src");
        cc = dir.resolve("cc");
        FileUtils.copyDirectory(new File("setup"), cc.toFile());
        PropertiesSetup.dci_src_path = src.toString();
        PropertiesSetup.dci_setup_files_path = cc.toString();
        PropertiesSetup.dci_application_prefix = "ABC";
        PropertiesSetup.dci_component_namespace_prefix = "ABC";
        // The default package lists one prefixed class, so a bare check passes unless a test
        // replaces this file.
        write(src.resolve("package.xml"), pkg(types("ApexClass", "ABC_Service")));
    }

    static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static String read(Path file) throws Exception {
        return Files.readString(file);
    }

    static String types(String name, String... members) {
        StringBuilder types = new StringBuilder("<types>");
        for (String member : members) types.append("<members>").append(member).append("</members>");
        return types.append("<name>").append(name).append("</name></types>").toString();
    }

    static String pkg(String... types) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">"
                + String.join("", types) + "<version>37.0</version></Package>";
    }

    static String generic(String type, String item, String expires) {
        return "<generics><app>ABC</app><type>" + type + "</type><item>" + item + "</item><justification>why</justification>"
                + "<approvedBy>Jane</approvedBy><expiresYyyyMmDd>" + expires + "</expiresYyyyMmDd></generics>";
    }

    /**
     * Each call overwrites Exceptions.xml, so only the last set of entries applies.
     */
    void exceptions(String... entries) throws Exception {
        write(cc.resolve("Exceptions.xml"), "<exceptions>" + String.join("", entries) + "</exceptions>");
    }

    static int run(String... args) throws Exception {
        return CodeCheck.run(args);
    }

    static int check() throws Exception {
        return run("check");
    }
}
