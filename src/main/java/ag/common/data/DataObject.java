package ag.common.data;

import ag.common.models.JObject;

/**
 * Base of the API models that Gson fills from the backend's JSON. Models with an id override getId().
 */
public class DataObject extends JObject implements Cloneable {
    @Override
    public long getId() {
        return 0;
    }
}
