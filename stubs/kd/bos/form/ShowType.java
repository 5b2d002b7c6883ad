/* Stand-in for the host's form runtime (kd.bos.form): where a form opens. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
