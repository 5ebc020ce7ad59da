package com.nokia.sai.stream.core.entity;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class TestEntityKyroSerializer extends Serializer<Object> {

	@Override
	public Object read(Kryo kryo, Input input, Class type) {
		// Reads one newline-terminated line using the platform default charset, which must match
		// write. Closing the reader also closes the Kryo Input.
		BufferedReader bw = new BufferedReader(new InputStreamReader(input));
		try {
			String line = bw.readLine();
			bw.close();
			TestEntity testEntity = new TestEntity();
			testEntity.setLine(line);
		    return testEntity;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void write(Kryo kryo, Output output, Object object) {
		 // close flushes the buffered characters into the Kryo Output and closes it. The trailing
		 // newline is what read stops at.
		 BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(output));
		 try {
			bw.write(((TestEntity)object).getLine());
			bw.write("\n");
			bw.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
