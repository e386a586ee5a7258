/*
 * Tests CastorUtil's clone and conversion, which work by marshalling to XML and reading it back;
 * Marshaller's output to writers and files in UTF-8; and the checks FileResourceManagerFactory
 * makes on its keys. Person and Contact share property names, so a Person's XML can be read back
 * as a Contact.
 */
package com.cydavik.ccnoc.common.castor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.transaction.file.FileResourceManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CastorTest {

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    @Test
    public void cloneAndConvertGoThroughXml() {
        // A non-ASCII name checks that characters survive the XML round trip.
        Person person = new Person("Zo\u00eb", 41);
        Person copy = (Person) CastorUtil.clone(person);
        assertEquals(person, copy);
        // The clone is equal but a distinct object, proving it was rebuilt from XML.
        assertNotSame(person, copy);
        assertEquals(person, CastorUtil.clone(person, false));

        Contact contact = CastorUtil.convertViaMarshal(person, Contact.class);
        assertEquals("Zo\u00eb", contact.getName());
        assertEquals(41, contact.getAge());
        Contact unvalidated = CastorUtil.convertViaMarshal(person, Contact.class, false);
        assertEquals(41, unvalidated.getAge());
        Contact byName = (Contact) CastorUtil.convertViaMarshal(person, Contact.class.getName());
        assertEquals("Zo\u00eb", byName.getName());
        // An unknown class name yields null instead of an exception.
        assertNull(CastorUtil.convertViaMarshal(person, "com.example.NoSuchClass"));
    }

    @Test
    public void marshalWritesUtf8XmlToWritersAndFiles() throws Exception {
        StringWriter writer = new StringWriter();
        Marshaller.marshal(new Person("Ann", 30), writer);
        assertTrue(writer.toString(), writer.toString().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        assertTrue(writer.toString().contains("Ann"));

        // The parent folders do not exist yet, so this also shows marshalToFile creating them.
        File file = new File(m_temp.getRoot(), "new/folder/person.xml");
        Marshaller.marshalToFile(new Person("J\u00f8rgen", 52), file);
        String first = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(first, first.contains("J\u00f8rgen"));
        // After the call with false only the new person remains in the file; the earlier content
        // is gone.
        Marshaller.marshalToFile(new Person("\u00c9mile", 7), file, false);
        String second = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(second, second.contains("\u00c9mile"));
        assertTrue(second.indexOf("J\u00f8rgen") < 0);
    }

    @Test
    public void factoryRefusesKeysThatAreNotExistingFolders() throws Exception {
        // makeObject rejects keys that are not File objects and folders that do not exist; for an
        // existing folder it returns a manager whose store directory is that folder, and the same
        // instance on a second call.
        FileResourceManagerFactory factory = FileResourceManagerFactory.getInstance();
        try {
            factory.makeObject("not a file");
            fail("string key accepted");
        } catch (IllegalArgumentException e) {
            // refused
        }
        try {
            factory.makeObject(new File(m_temp.getRoot(), "missing"));
            fail("missing folder accepted");
        } catch (IllegalArgumentException e) {
            // refused
        }
        File folder = m_temp.newFolder("managed");
        FileResourceManager manager = (FileResourceManager) factory.makeObject(folder);
        assertEquals(folder.getPath(), manager.getStoreDir());
        assertTrue(manager == factory.makeObject(folder));
    }
}
