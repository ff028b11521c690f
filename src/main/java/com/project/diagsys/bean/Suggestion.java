/*
 * Body of the suggestion POST, holding only the text content.
 */
package com.project.diagsys.bean;

public class Suggestion {
    private String content;

    public Suggestion(String content) {
        this.content = content;
    }
}
