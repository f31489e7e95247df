package androidx.databinding;

/**
 * The mapper DataBindingUtil loads (normally generated): it joins the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.miberen.mapapp.DataBinderMapperImpl());
    }
}
