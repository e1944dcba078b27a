/*
 * Token holding the raw text of a relation; toString renders it as RelationToken(text).
 */
package algebra;

import app.helpers.TextBuilders;

public class RelationToken implements Token {
    public String text;

    public RelationToken(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith("RelationToken("), this.text, ")");
    }
}
