/*
 * Circular byte buffer whose capacity is a power of two, so positions wrap with a bitwise AND
 * against capacityMask. offer appends at writePos, offerHeader inserts before readPos, get and
 * getAt peek relative to readPos, and poll and remove consume bytes. When an insertion will not
 * fit, grow doubles the array and copies the live data to the front. Whenever size drops to zero,
 * both points return to 0.
 */
package com.bridalin.aecg.sampler.device.protocol;

public class SimpleByteCache {
    /**
     * capacityMask is kept equal to capacity - 1.
     */
    private int capacity = 0;
    private int capacityMask = 0;
    /**
     * Kept equal to capacity - size.
     */
    private int freeCount = 0;
    private int size = 0;
    private byte[] buffer;
    private int writePos = 0; //写点位置
    private int readPos = 0; //读点位置

    /**
     * Copies every cached byte without consuming any.
     */
    public byte[] get() {
        return get(0, size);
    }

    public void offer(byte[] bytes) {
        offer(bytes, 0, bytes.length);
    }

    public void offerHeader(byte[] bytes) {
        offerHeader(bytes, 0, bytes.length);
    }

    public byte[] poll(int len) {
        return poll(0, len);
    }

    public byte[] get(int len) {
        return get(0, len);
    }

    public void offer(byte[] bytes, int start) {
        offer(bytes, start, bytes.length - start);
    }

    public void offerHeader(byte[] bytes, int start) {
        offerHeader(bytes, start, bytes.length - start);
    }

    /**
     * @param offset 缓存数据读点的偏移量
     * @param len    读取的数据长度
     * @return 读取的数据
     */
    public byte[] poll(int offset, int len) {
        // A positive offset first discards that many bytes; then len bytes are copied out and
        // consumed.
        if (offset > 0) {
            this.readPos = (this.readPos + offset) & capacityMask;
            this.size -= offset;
            this.freeCount += offset;
        }

        byte[] bytes = new byte[len];
        //如果读点位置>=写点位置且超出缓存末部，需要分两次拷贝
        if (this.readPos >= this.writePos && this.readPos + len > capacityMask) {
            int capacityOffset = capacity - this.readPos; //缓存末部长度
            //第一次拷贝，缓存末读点到缓存末部
            System.arraycopy(this.buffer, this.readPos, bytes, 0, capacityOffset);
            //第二次拷贝，缓存首部数据
            System.arraycopy(this.buffer, 0, bytes, capacityOffset, len - capacityOffset);
        } else {
            System.arraycopy(this.buffer, this.readPos, bytes, 0, len);
        }


        this.readPos = (this.readPos + len) & capacityMask;
        this.size -= len;
        this.freeCount += len;

        //已清空，重置记录读写点位置
        if (this.size == 0) {
            this.readPos = 0;
            this.writePos = 0;
        }
        return bytes;
    }

    /**
     * @param offset 缓存数据读点的偏移量
     * @param len    读取的数据长度
     * @return 读取的数据
     */
    public byte[] get(int offset, int len) {
        int readPosTemp;
        // Uses the same copy as poll, but on a temporary read point, so the cache state does not
        // change.
        if (offset > 0) {
            readPosTemp = (this.readPos + offset) & capacityMask;
        } else {
            readPosTemp = this.readPos;
        }

        byte[] bytes = new byte[len];
        //如果读点位置>=写点位置且超出缓存末部，需要分两次拷贝
        if (readPosTemp >= this.writePos && readPosTemp + len > capacityMask) {
            int capacityOffset = capacity - readPosTemp; //缓存末部长度
            //第一次拷贝，缓存末读点到缓存末部
            System.arraycopy(this.buffer, readPosTemp, bytes, 0, capacityOffset);
            //第二次拷贝，缓存首部数据
            System.arraycopy(this.buffer, 0, bytes, capacityOffset, len - capacityOffset);
        } else {
            System.arraycopy(this.buffer, readPosTemp, bytes, 0, len);
        }
        return bytes;

    }

    public void offer(byte[] bytes, int offset, int len) {
        // Growing to size + len makes room for the whole append, and grow leaves the data
        // contiguous from index 0.
        if (freeCount < len) {
            this.grow(this.size + len);
        }

        //如果写点位置>=读点位置且超出缓存末部，需要分两次拷贝
        if (this.writePos >= this.readPos && this.writePos + len > capacityMask) {
            int capacityOffset = capacity - this.writePos;
            //第一次拷贝，写点到缓存末部
            System.arraycopy(bytes, offset, this.buffer, this.writePos, capacityOffset);
            //第二次拷贝，剩余数据写入缓存首部
            System.arraycopy(bytes, offset + capacityOffset, this.buffer, 0, len - capacityOffset);
        } else {
            System.arraycopy(bytes, offset, this.buffer, this.writePos, len);
        }

        this.writePos = (this.writePos + len) & capacityMask;
        this.size += len;
        this.freeCount -= len;
    }

    /* 在读点之前插入数据 */
    public void offerHeader(byte[] bytes, int offset, int len) {
        if (freeCount < len) {
            this.grow(this.size + len);
        }

        // The data wraps here, so the gap just before readPos is free and the bytes fit there in
        // order.
        if (this.readPos > this.writePos) {
            System.arraycopy(bytes, offset, this.buffer, this.readPos - len, len);
            this.readPos = this.readPos - len;
        } else if (this.readPos != 0) {
            //读点前空间不足时，剩余数据写入缓存末部
            int move1 = Math.min(this.readPos, len);
            int move2 = len - move1;
            System.arraycopy(bytes, offset + move2, this.buffer, this.readPos - move1, move1);
            this.readPos = this.readPos - move1;
            if (move2 > 0) {
                System.arraycopy(bytes, offset, this.buffer, this.capacity - move2, move2);
                this.readPos = this.capacity - move2;
            }
        } else {
            // With readPos at 0, the inserted bytes fill the end of the array, and reading wraps
            // from there into the old data.
            System.arraycopy(bytes, offset, this.buffer, this.capacity - len, len);
            this.readPos = this.capacity - len;
        }

        // writePos does not move, because the bytes go before the read point.
        this.size += len;
        this.freeCount -= len;
    }

    /**
     * 创建环形字节缓存
     *
     * @param cacheLength 缓存大小
     */
    SimpleByteCache(int cacheLength) {
        // For example, a cacheLength of 832 becomes 1024.
        this.capacity = this.roundUpToPowerOfTwo(cacheLength);
        this.buffer = new byte[this.capacity];
        this.capacityMask = this.capacity - 1;
        this.freeCount = this.capacity;
        this.size = 0;
        this.writePos = 0;
        this.readPos = 0;
    }

    /* 取大于i的最小2的幂，最小为8 */
    private int roundUpToPowerOfTwo(int i) {
        // Smearing the top bit into every lower bit and then adding 1 gives the next power of two,
        // so an exact power such as 16 becomes 32.
        if (i >= 8) {
            i |= i >> 1;
            i |= i >> 2;
            i |= i >> 4;
            i |= i >> 8;
            i |= i >> 16;
            return i + 1;
        } else {
            return 8;
        }
    }

    /* 增长缓存大小 */
    private void grow(int targetCacheSize) {
        //计算新增缓存大小
        int newCacheLength;
        // If doubling passes the int range the value turns negative, the loop stops, and the check
        // below throws OutOfMemoryError.
        for (newCacheLength = capacity << 1; 1 <= newCacheLength && newCacheLength < targetCacheSize; newCacheLength <<= 1) {

        }
        if (newCacheLength < 0) {
            throw new OutOfMemoryError("growCache(int)计算缓存大小溢出(原缓存大小:${_cacheLength}, 计算缓存大小:${capacity})!");
        }
        byte[] newCache = new byte[newCacheLength];
        if (this.size == 0) { //原无缓存数据
            this.writePos = 0;
        } else { //已有缓存数据
            // Copies the live bytes to index 0. For example, with capacity 8, readPos 6, writePos
            // 2 and size 4, bytes 6..7 and then 0..1 are copied, and writePos becomes 2 + 8 - 6 =
            // 4.
            if (this.writePos > this.readPos) { //写点位置>读点位置，直接整块拷贝
                this.writePos = this.writePos - this.readPos;
                System.arraycopy(buffer, this.readPos, newCache, 0, writePos);
            } else { //写点位置<=读点位置，分两次拷贝
                System.arraycopy(buffer, this.readPos, newCache, 0, this.capacity - this.readPos); //从读点拷贝至缓存末尾
                if (this.writePos > 0) {
                    System.arraycopy(this.buffer, 0, newCache, capacity - this.readPos, this.writePos); //从缓存头部拷贝至写点
                }
                this.writePos = this.writePos + capacity - this.readPos;
            }
        }
        this.buffer = newCache; //重置原缓存数据
        this.capacity = newCacheLength;
        this.capacityMask = newCacheLength - 1;
        this.freeCount = newCacheLength - size;
        this.readPos = 0;
    }

    /**
     * 清空缓存
     */
    public void clear() {
        // Only the counters are reset; the old bytes stay in the array.
        if (this.size == 0) {
            return;
        }
        this.writePos = 0;
        this.readPos = 0;
        this.size = 0;
        this.freeCount = capacity;
    }

    /**
     * 缓存字节数
     */
    public int count() {
        return this.size;
    }

    /* 获取指定偏移量位置缓存数据 */
    public byte getAt(int position) {
        // position is relative to the read point and is not checked against count(), so callers
        // keep it below count() to read live data.
        return this.buffer[capacityMask & this.readPos + (position)];
    }

    /**
     * 缓存大小
     */
    public int innerCacheCount() {
        return this.capacity;
    }

    /* 移除n个缓存*/
    public void remove(int n) {
        // n should not exceed count(). As in poll, both points return to 0 once the cache is
        // empty.
        this.readPos = (this.readPos + n) & this.capacityMask;
        this.size -= n;
        this.freeCount += n;

        if (this.size == 0) {
            this.readPos = 0;
            this.writePos = 0;
        }
    }

    /**
     * Number of bytes that can be offered before the next grow.
     */
    public int rest() {
        return this.freeCount;
    }


}
