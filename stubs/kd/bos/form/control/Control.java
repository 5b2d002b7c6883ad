/* Stand-in for the host's form runtime (kd.bos.form): a control of a form. */
package kd.bos.form.control;

public abstract class Control {
}
