/*
 * Collects kbase XML fragments, each on its own indented line, and wraps them in a kmodule root
 * element with the Drools kmodule namespace when toXML is called.
 */
package kd.hr.bree.business.rule;

class KDKieModuleModel {

    private final StringBuilder content;

    public KDKieModuleModel() {
        this.content = new StringBuilder();
    }

    public void addKbase(String content) {
        this.content.append("\n  ").append(content);
    }


    public String toXML() {
        return "<kmodule xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.drools.org/xsd/kmodule\">" +
                this.content.toString() + "</kmodule>";
    }
}
