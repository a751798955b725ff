package converter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import json.JsonModel;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Retrofit converter over the project's wire models: a response body is read into a new instance
 * of the declared JsonModel class, and a request body is written by its own toJson.
 */
public final class JsonConverter implements Converter {
    private final JsonFactory factory = new JsonFactory();

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try (InputStream in = body.in(); JsonParser parser = factory.createParser(in)) {
            JsonModel model = (JsonModel) ((Class<?>) type).getDeclaredConstructor().newInstance();
            // fromJson starts on the object's START_OBJECT; an empty body gives the empty model.
            if (parser.nextToken() != null) {
                model.fromJson(parser);
            }
            return model;
        } catch (IOException | ReflectiveOperationException | ClassCastException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator generator = factory.createGenerator(out)) {
            ((JsonModel) object).toJson(generator);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return new TypedByteArray("application/json; charset=UTF-8", out.toByteArray());
    }
}
