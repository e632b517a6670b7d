/*
 * Contract for screens that can reload their content on request.
 */
package asia.sytv14.app.ui;

public interface Refreshable { void refresh(); }
