package com.cynetia.codecheck;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/* The standards compliance stage of the check command */
class ReviewsTest extends CodeCheckTestBase {

    @BeforeEach
    void enableReviews() {
        // The compliance stage only runs when this setting is "true".
        PropertiesSetup.dci_Standards_Compliance_Check = "true";
    }

    @Test
    void packageMembersMustBePrefixedAndWildcardsAllowedBySetting() throws Exception {
        // Standard fields such as Account.Industry and standard layouts pass without the prefix.
        // An unprefixed class member fails.
        write(src.resolve("package.xml"), pkg(types("ApexClass", "ABC_Service"),
                types("CustomField", "Account.ABC_Rating__c", "Account.Industry"), types("Layout", "Account-Account Layout")));
        assertEquals(0, check());
        write(src.resolve("package.xml"), pkg(types("ApexClass", "ABC_Service", "Service")));
        assertEquals(1, check());

        write(src.resolve("classes/ABC_Service.cls"), "public class ABC_Service {}");
        // A wildcard member fails unless allowed. Once allowed, the classes folder itself is
        // checked, so the unprefixed Legacy.cls fails.
        write(src.resolve("package.xml"), pkg(types("ApexClass", "*")));
        assertEquals(1, check());
        PropertiesSetup.dci_package_allow_wildcard = "true";
        assertEquals(0, check());
        write(src.resolve("classes/Legacy.cls"), "public class Legacy {}");
        assertEquals(1, check());
    }

    @Test
    void exclusionsHoldUntilTheyExpire() throws Exception {
        write(src.resolve("package.xml"), pkg(types("ApexClass", "Legacy")));
        // A past expiry fails and a far-future one passes. An empty expiry passes too.
        exceptions(generic("ApexClass", "Legacy", "20000101"));
        assertEquals(1, check());
        exceptions(generic("ApexClass", "Legacy", "29991231"));
        assertEquals(0, check());
        exceptions(generic("ApexClass", "Legacy", ""));
        assertEquals(0, check());
    }

    @Test
    void destructiveChangesArePermittedOnlyByExclusion() throws Exception {
        // Destructive changes fail even when prefixed unless a DestructiveChanges exclusion
        // exists. Even then, their members must still carry the prefix.
        write(src.resolve("destructiveChanges.xml"), pkg(types("ApexClass", "ABC_Old")));
        assertEquals(1, check());
        exceptions(generic("DestructiveChanges", "permitted", ""));
        assertEquals(0, check());
        write(src.resolve("destructiveChanges.xml"), pkg(types("ApexClass", "Old")));
        assertEquals(1, check());
    }

    static String sharingRules(String rule, String sharedTo) {
        return "<SharingRules><sharingCriteriaRules><fullName>" + rule + "</fullName><accessLevel>Read</accessLevel>"
                + "<sharedTo>" + sharedTo + "</sharedTo></sharingCriteriaRules></SharingRules>";
    }

    @Test
    void sharingRulesAndTheirGroupsMustBePrefixed() throws Exception {
        // Both the rule name and the shared group need the prefix. Sharing to a role fails for
        // criteria and owner rules alike.
        write(src.resolve("sharingRules/Account.sharingRules"), sharingRules("ABC_Partners", "<group>ABC_Sales</group>"));
        assertEquals(0, check());
        write(src.resolve("sharingRules/Account.sharingRules"), sharingRules("Partners", "<group>ABC_Sales</group>"));
        assertEquals(1, check());
        write(src.resolve("sharingRules/Account.sharingRules"), sharingRules("ABC_Partners", "<role>CEO</role>"));
        assertEquals(1, check());
        write(src.resolve("sharingRules/Account.sharingRules"),
                sharingRules("ABC_Partners", "<role>CEO</role>").replace("sharingCriteriaRules", "sharingOwnerRules"));
        assertEquals(1, check());
    }

    static String layout(String button, String... fields) {
        StringBuilder items = new StringBuilder();
        for (String field : fields) items.append("<layoutItems><field>").append(field).append("</field></layoutItems>");
        return "<Layout><customButtons>" + button + "</customButtons><layoutSections><layoutColumns>" + items
                + "</layoutColumns></layoutSections></Layout>";
    }

    @Test
    void customLayoutFieldsAndButtonsMustBePrefixed() throws Exception {
        // The layout of an unprefixed object passes with unprefixed items. The prefixed object's
        // layout needs prefixed custom fields and buttons, while the standard Name field is
        // allowed.
        write(src.resolve("layouts/CaseClose-Close Case Layout.layout"), layout("Close", "Reason__c"));
        write(src.resolve("layouts/ABC_Order__c-ABC Order Layout.layout"), layout("ABC_Ship", "Name", "ABC_Total__c"));
        assertEquals(0, check());
        write(src.resolve("layouts/ABC_Order__c-ABC Order Layout.layout"), layout("ABC_Ship", "Name", "Total__c"));
        assertEquals(1, check());
        write(src.resolve("layouts/ABC_Order__c-ABC Order Layout.layout"), layout("Ship", "Name"));
        assertEquals(1, check());
    }

    @Test
    void standardLayoutsObjectsAndGlobalFilesMustMatchTheReference() throws Exception {
        String layout = layout("ABC_Ship", "Name");
        String object = "<CustomObject><fields><fullName>Industry</fullName><type>Picklist</type></fields></CustomObject>";
        String settings = "<AccountSettings><enableAccountOwnerReport>true</enableAccountOwnerReport></AccountSettings>";
        // cc/ref holds the reference copy. Standard files in src must match it, apart from added
        // prefixed custom fields.
        for (Path folder : new Path[] {src, cc.resolve("ref")}) {
            write(folder.resolve("layouts/Account-Account Layout.layout"), layout);
            write(folder.resolve("objects/Account.object"), object);
            write(folder.resolve("settings/Account.settings"), settings);
        }
        write(src.resolve("objects/Account.object"), object.replace("</CustomObject>",
                "<fields><fullName>ABC_Rating__c</fullName><type>Number</type></fields></CustomObject>"));
        assertEquals(0, check());

        // Adding a standard field to the layout fails the check.
        write(src.resolve("layouts/Account-Account Layout.layout"), layout("ABC_Ship", "Name", "Industry"));
        assertEquals(1, check());
        write(src.resolve("layouts/Account-Account Layout.layout"), layout);
        write(src.resolve("objects/Account.object"), object.replace("Picklist", "Text"));
        assertEquals(1, check());
        write(src.resolve("objects/Account.object"), object);
        write(src.resolve("settings/Account.settings"), settings.replace("true", "false"));
        assertEquals(1, check());
        write(src.resolve("settings/Account.settings"), settings);
        // Extra search layout fields also break the match.
        write(src.resolve("objects/Account.object"), object.replace("</CustomObject>",
                "<searchLayouts><customTabListAdditionalFields>Name</customTabListAdditionalFields></searchLayouts></CustomObject>"));
        assertEquals(1, check());
    }
}
