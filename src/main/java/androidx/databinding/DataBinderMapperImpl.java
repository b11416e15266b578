package androidx.databinding;

/**
 * The app-level mapper that the data binding compiler writes: starts from the app module's
 * mapper, whose dependencies bring in the others.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.selnenia.ddpsl.DataBinderMapperImpl());
    }
}
