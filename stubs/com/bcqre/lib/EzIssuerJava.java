/*
 * Stand-in for the DRM vendor's issuer library, which cannot be had here. It only loads the
 * profile: reads and parses the XML file, and throws when it is missing or malformed.
 */
package com.bcqre.lib;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the DRM issuer library.
 */
public class EzIssuerJava {
    /**
     * Loads the XML profile.
     *
     * @param path the profile file
     * @throws Exception when it is missing or malformed
     */
    public void LoadProfile1(String path) throws Exception {
        File file = new File(path);
        if (!file.isFile()) throw new java.io.FileNotFoundException(path + " not found");
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }
}
