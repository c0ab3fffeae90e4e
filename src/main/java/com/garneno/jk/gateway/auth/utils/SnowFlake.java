/*
 * Produces increasing 64-bit IDs from one synchronized generator. Milliseconds elapsed since EPOCH
 * are shifted left 22 bits, and the 10-bit worker number and a 12-bit per-millisecond sequence are
 * ORed in below them.
 */
package com.garneno.jk.gateway.auth.utils;

/**
 * 雪花算法ID生成：41位毫秒时间戳、10位机器号、12位毫秒内序列
 */
public class SnowFlake {
	private static final long EPOCH = 1577836800000L;
	private static final long WORKER_BITS = 10L;
	private static final long SEQUENCE_BITS = 12L;
	private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

	/**
	 * 共享实例
	 */
	public static final SnowFlake SNOW_FLAKE = new SnowFlake(1L);

	private final long workerId;
	private long lastTimestamp = -1L;
	private long sequence = 0L;

	private SnowFlake(long workerId) {
		this.workerId = workerId & ((1L << WORKER_BITS) - 1);
	}

	/**
	 * 下一个ID，同一毫秒内序列递增，用尽则等待下一毫秒；时钟回拨时沿用上次时间戳
	 */
	public synchronized long nextId() {
		// Taking the max keeps time at lastTimestamp if the clock moves back, so IDs never
		// decrease.
		long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp);
		if (timestamp == lastTimestamp) {
			sequence = (sequence + 1) & SEQUENCE_MASK;
			// The sequence wrapped after 4096 IDs in one millisecond, so spin until a later
			// millisecond arrives; the new ID then uses sequence 0.
			if (sequence == 0) {
				while (timestamp <= lastTimestamp) {
					timestamp = System.currentTimeMillis();
				}
			}
		} else {
			sequence = 0L;
		}
		lastTimestamp = timestamp;
		return ((timestamp - EPOCH) << (WORKER_BITS + SEQUENCE_BITS)) | (workerId << SEQUENCE_BITS) | sequence;
	}
}
