/*
 * Checks, with plain JUnit, the address parsing that search results rely on and the file-name
 * split used for downloads.
 */
package com.Ralvatro.gid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that the search and the downloads rest on. */
public class RulesTest {
    @Test
    public void parserTakesImgurlUpToImgrefurlOrTheNextParameter() {
        // The image address ends at &imgrefurl, or at the next & when that is absent; without
        // imgurl the result is empty.
        assertEquals("http://images.example/a/red-cat.png", new CustomParser(
                "/imgres?imgurl=http://images.example/a/red-cat.png&imgrefurl=http://page.example/&h=3")
                .getactualurl());
        assertEquals("http://images.example/a/red-cat.png", new CustomParser(
                "/imgres?imgurl=http://images.example/a/red-cat.png&h=3").getactualurl());
        assertEquals("", new CustomParser("/url?q=http://page.example/").getactualurl());
    }

    @Test
    public void filenameIsTheLastPathPartUpToItsLastDot() {
        // The last slash and last dot decide, so pics.2 is ignored and red.cat keeps its inner
        // dot.
        GetFilename file = new GetFilename("http://images.example/pics.2/red.cat.png", '/', '.');
        assertEquals("red.cat", file.filename());
        assertEquals("png", file.extension());
    }
}
