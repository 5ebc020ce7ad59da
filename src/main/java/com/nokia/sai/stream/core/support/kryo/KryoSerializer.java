package com.nokia.sai.stream.core.support.kryo;

import com.clearspring.analytics.stream.cardinality.AdaptiveCounting;
import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.nokia.sai.stream.core.entity.DecoratorCardinality;
import com.nokia.sai.stream.core.interfaces.ICacheSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Binds to the type argument fixed by a subclass. One Output and one Input are kept per instance
 * and reused on every call.
 */
public class KryoSerializer<T> implements ICacheSerializer<T> {

	private Kryo kryo = null;

	private Class<T> cClass = null;

	private final Output output = new Output();
	private final Input input = new Input();

	private static final int bufferSize = 4096;

	@SuppressWarnings("unchecked")
	public KryoSerializer() {
		output.setBuffer(new byte[bufferSize], -1);
		kryo = new Kryo();
		// T is read from the generic superclass of a subclass that fixes T, e.g. new
		// KryoSerializer<Foo>(){}. A direct instance, as OffHeapCache makes, has Object as
		// superclass and registers Object; the class of each object is written with it.
		Type type = this.getClass().getGenericSuperclass();
		cClass = type instanceof ParameterizedType ? (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0] : (Class<T>) Object.class;

		//注册常用的不可修改module
		kryo.register(DecoratorCardinality.class);
		kryo.register(AdaptiveCounting.class);
		kryo.register(HyperLogLog.class);
		//注册自定义的module
		kryo.register(cClass);

		kryo.setReferences(false);
		kryo.setRegistrationRequired(false);
		kryo.setInstantiatorStrategy(new StdInstantiatorStrategy());
	}


	public byte[] serialize(Object object) {
		kryo.writeClassAndObject(output, object);
		// toBytes copies the written bytes before clear resets the buffer position for the next
		// call.
		byte[] result = output.toBytes();
		output.flush();
		output.clear();
		return result;
	}
	@SuppressWarnings("unchecked")
	public <T> T deserialize(byte[] bytes) {
		input.setBuffer(bytes);
		return (T) kryo.readClassAndObject(input);
	}
	public void close() {
		input.close();
		output.close();
		kryo.reset();
		kryo = null;
	}

}
