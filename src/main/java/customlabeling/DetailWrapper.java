/*
 * Narrows the constructor to the custom Detail; the field stays labeling's.
 */
package customlabeling;

public class DetailWrapper extends labeling.DetailWrapper {
    public DetailWrapper(Detail detail) {
        super(detail);
    }
}
