// Stand-in for the platform: a text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
