// Stand-in for the platform: a label showing a text.
package kd.bos.form.control;

import host.Screen;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Screen.say("text of " + getKey() + ": " + text);
    }
}
