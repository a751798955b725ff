package json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

/**
 * A wire model that writes and reads itself with Jackson's streaming API. fromJson starts with the
 * parser on the model's START_OBJECT and stops on its END_OBJECT.
 */
public interface JsonModel {
    void toJson(JsonGenerator generator) throws IOException;

    void fromJson(JsonParser parser) throws IOException;
}
