package androidx.databinding;

/**
 * The app's mapper, which DataBindingUtil creates: the app module's mapper and, through its
 * collectDependencies, the library's and the adapters' mappers.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new fenbevio.saalbachhinterglemm.DataBinderMapperImpl());
  }
}
