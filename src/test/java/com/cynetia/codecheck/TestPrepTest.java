package com.cynetia.codecheck;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestPrepTest {

    @TempDir Path dir;

    static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    String prepare(String... srcFiles) throws Exception {
        Path src = dir.resolve("src"), cc = dir.resolve("cc");
        for (int i = 0; i < srcFiles.length; i += 2) write(src.resolve(srcFiles[i]), srcFiles[i + 1]);
        write(cc.resolve("build.xml"), Files.readString(Path.of("setup/build.xml")));
        assertEquals(0, TestPrep.process(src.toString(), cc.toString(), dir.resolve("success").toString()));
        return Files.readString(cc.resolve("build.xml"));
    }

    @Test
    void runsTheTestClassesOfTheSourceAndOfTheMappingSheet() throws Exception {
        write(dir.resolve("success/classes/ABC_MappedTest.cls"), "@isTest class ABC_MappedTest {}");
        write(dir.resolve("success/classes/ABC_MappedTest.cls-meta.xml"), "<ApexClass/>");
        String build = prepare("classes/ABC_Service.cls", "public class ABC_Service {}",
                "classes/ABC_ServiceTest.cls", "@IsTest private class ABC_ServiceTest {}",
                "TestClassMapping.csv", "Class,Tests\nABC_Service,\"ABC_MappedTest, ABC_ServiceTest\"\n");
        assertTrue(build.contains("testLevel=\"RunSpecifiedTests\""), build);
        assertTrue(build.contains("<runTest>ABC_MappedTest</runTest><runTest>ABC_ServiceTest</runTest>"), build);
        assertTrue(Files.exists(dir.resolve("src/classes/ABC_MappedTest.cls")));
        assertTrue(Files.exists(dir.resolve("src/classes/ABC_MappedTest.cls-meta.xml")));
    }

    @Test
    void deploysWithoutTestsWhenNoTestClassIsFound() throws Exception {
        String build = prepare("classes/ABC_Service.cls", "public class ABC_Service {}");
        assertFalse(build.contains("testLevel"), build);
        assertFalse(build.contains("runTest>"), build);
    }
}
