package com.nokia.sai.stream.core.entity;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class TestEntityKyroSerializer extends Serializer<Object> {

	@Override
	public Object read(Kryo kryo, Input input, Class type) {
		// Reads one newline-terminated line using the platform default charset, which must match
		// write. Bytes are taken one at a time so nothing past the line is consumed, and the Kryo Input stays open.
		InputStream in = input;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1 && b != '\n') {
				bytes.write(b);
			}
			String line = (b == -1 && bytes.size() == 0) ? null : new String(bytes.toByteArray());
			TestEntity testEntity = new TestEntity();
			testEntity.setLine(line);
		    return testEntity;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void write(Kryo kryo, Output output, Object object) {
		 // flush pushes the buffered characters into the Kryo Output and leaves it open. The trailing
		 // newline is what read stops at.
		 BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(output));
		 try {
			bw.write(((TestEntity)object).getLine());
			bw.write("\n");
			bw.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
