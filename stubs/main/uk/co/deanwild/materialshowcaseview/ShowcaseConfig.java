// Replacement written for this app (MIDI controller) for the MaterialShowcaseView library (uk.co.deanwild); only the members the app calls.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    private boolean renderOverNavigationBar;

    /** true: the overlay covers the whole window (navigation bar too); false: only the content area. */
    public void setRenderOverNavigationBar(boolean renderOverNavigationBar) {
        this.renderOverNavigationBar = renderOverNavigationBar;
    }

    boolean getRenderOverNavigationBar() {
        return renderOverNavigationBar;
    }
}
