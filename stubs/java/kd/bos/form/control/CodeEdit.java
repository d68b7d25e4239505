// Stand-in for the platform: a code editor control showing a text.
package kd.bos.form.control;

import host.Screen;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        Screen.say(getKey() + ":\n" + text);
    }
}
