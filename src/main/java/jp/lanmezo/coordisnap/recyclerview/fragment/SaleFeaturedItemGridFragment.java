/*
 * Featured item grid subclass whose saleOnly override returns true unconditionally.
 */
package jp.lanmezo.coordisnap.recyclerview.fragment;

public class SaleFeaturedItemGridFragment extends FeaturedItemGridFragment {
    @Override
    protected boolean saleOnly() {
        return true;
    }
}
