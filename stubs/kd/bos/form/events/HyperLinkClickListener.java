/* Stand-in for the host's form runtime (kd.bos.form): a listener of hyperlink clicks in a list. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
