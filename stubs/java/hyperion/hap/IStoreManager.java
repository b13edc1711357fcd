// Stand-in for the maker's key-value store library: the interface that StoreHolder holds.
package hyperion.hap;

public interface IStoreManager {

    String loadString(String key);

    void saveString(String key, String value);
}
