/*
 * Buffers touch frames, each a list of finger inputs, in a preallocated pool, and turns
 * consecutive pairs of frames into camera rotation, pan and zoom or into a 2D translation and
 * scale. A caller takes a cleared slot from RequestTouchEventData, fills it, and commits it with
 * AddTouchEventData, which sorts the inputs by id. When the pool is full, runs of frames with
 * matching ids and actions are merged to make room. The two Apply methods walk the pairs through
 * the shared mark cursor and eventpair array, then keep only the newest frame as the start of the
 * next batch.
 */
package com.siemens.semv.math;

public class TouchEventHandler
{
    /**
     * m_frame is the size of the input surface; ApplyEventsToCamera divides the camera frame by it
     * to map touch positions into camera space.
     */
    public static class TouchInputDevice {
        public TVec2d m_frame = new TVec2d(0f, 0f);
        public float m_dpi = 160.0f;
        public float m_density = 1.0f;
    }

    public static class TouchInput
    {
        /**
         * Final so that Set and clear update the same position object in place, letting pooled
         * inputs be reused without allocation.
         */
        public final TPos2d m_pos;
        public int m_id;
        public TouchInputAction m_action;
        public long m_time;

        public TouchInput(float x, float y, int id, TouchInputAction action, long time)
        {
            m_pos = new TPos2d(x, y);
            m_id = id;
            m_action = action;
            m_time = time;
        }

        public TouchInput(final TouchInput other)
        {
            this(other.m_pos.x, other.m_pos.y, other.m_id, other.m_action, other.m_time);
        }

        void Set(float x, float y, int id, TouchInputAction action, long time)
        {
            m_pos.x = x;
            m_pos.y = y;
            m_id = id;
            m_action = action;
            m_time = time;
        }
        void Set(final TouchInput other)
        {
            m_pos.x = other.m_pos.x;
            m_pos.y = other.m_pos.y;
            m_id = other.m_id;
            m_action = other.m_action;
            m_time = other.m_time;
        }
        TouchInput clear()
        {
            m_pos.x = 0;
            m_pos.y = 0;
            m_id = 0;
            m_action = TouchInputAction.DOWN;
            m_time = 0;
            return this;
        }
        /**
         * Same finger and same action is enough; position and time may differ, and Merge then
         * takes the other's values, so two MOVE samples collapse into the later one.
         */
        boolean IsMergable(final TouchInput other)
        {
            return m_id == other.m_id && m_action == other.m_action;
        }
        TouchInput Merge(final TouchInput other)
        {
            this.Set(other);
            return this;
        }
    }

    public static class TouchEventData
    {
        public static final int TEV_DEFAULT_EVENT_SIZE = 10;

        /**
         * Number of used slots; slots past it may still hold TouchInput objects that Add
         * overwrites instead of allocating.
         */
        private int m_nCurSize = 0;
        private TouchInput[] m_inputs = null;

        public int getSize()
        {
            return m_nCurSize;
        }
        public int getMaxSize()
        {
            return m_inputs != null ? m_inputs.length : 0;
        }
        public TouchInput getItemAt(int index)
        {
            return m_inputs != null && index < m_nCurSize ? m_inputs[index] : null;
        }
        /**
         * Shifts later inputs down one place and parks the removed object just past the new end;
         * for [a, b, c], removing index 0 gives [b, c] with a kept in slot 2. Removing the last
         * input only lowers the count.
         */
        public void RemoveItemAt(int index)
        {
            if (m_inputs != null && index < m_nCurSize)
            {
                if (m_nCurSize > 1)
                {
                    if (index < (m_nCurSize - 1))
                    {
                        TouchInput removed = m_inputs[index];
                        for (int idx = index; idx < m_nCurSize - 1; idx++)
                        {
                            m_inputs[idx] = m_inputs[idx + 1];
                        }
                        // keep the removed input behind the used range for reuse
                        m_inputs[m_nCurSize - 1] = removed;
                    }
                }
                m_nCurSize--;
            }
        }

        void Clear()
        {
            m_nCurSize = 0;
        }

        public TouchEventData(int maxSize)
        {
            Resize(maxSize <= 0 ? TEV_DEFAULT_EVENT_SIZE : maxSize, true);
        }

        public TouchEventData()
        {
            this(TEV_DEFAULT_EVENT_SIZE);
        }

        /**
         * Grows the array only when it is too small and keeps the current inputs, since reset is
         * false.
         */
        public void Init(int maxSize)
        {
            Resize(maxSize, false);
        }

        /**
         * With reset set, the list is emptied first. The array is replaced only when it is too
         * small and maxSize is positive, and a new array starts with empty slots.
         */
        protected void Resize(int maxSize, boolean reset)
        {
            if (reset)
            {
                m_nCurSize = 0;
                m_inputs = null;
            }

            if ((m_inputs == null || m_inputs.length < maxSize) && maxSize > 0)
            {
                m_inputs = new TouchInput[maxSize];
            }
        }

        public boolean Add(float x, float y, int id, TouchInputAction action, long time)
        {
            if (m_nCurSize < getMaxSize())
            {
                TouchInput t = m_inputs[m_nCurSize];
                if (t == null)
                {
                    m_inputs[m_nCurSize] = new TouchInput(x, y, id, action, time);
                }
                else
                {
                    t.Set(x, y, id, action, time);
                }
                m_nCurSize++;
                return true;
            }
            return false;
        }

        public boolean Add(final TouchInput t)
        {
            if (m_nCurSize < getMaxSize())
            {
                TouchInput i = m_inputs[m_nCurSize];
                if (i == null)
                {
                    // Stores a copy, so the caller's TouchInput is never held by this list.
                    m_inputs[m_nCurSize] = new TouchInput(t);
                }
                else
                {
                    i.Set(t);
                }
                m_nCurSize++;
                return true;
            }
            return false;
        }

        /**
         * All or nothing: unless IsMergable holds, this frame is untouched; otherwise every input
         * takes the other's values, so this frame ends up as the later sample.
         */
        public boolean Merge(final TouchEventData other)
        {
            if (!IsMergable(other))
            {
                return false;
            }
            for (int idx = 0; idx < this.getSize(); idx++)
            {
                getItemAt(idx).Merge(other.getItemAt(idx));
            }
            return true;
        }

        /**
         * Inputs are compared by index, so frames only match when both list their fingers in the
         * same order, which the Sort in AddTouchEventData gives committed frames.
         */
        public boolean IsMergable(final TouchEventData other)
        {
            boolean mergable;
            if (getSize() != other.getSize())
            {
                mergable = false;
            }
            else
            {
                mergable = true;
                for (int idx = 0; idx < this.getSize(); idx++)
                {
                    if (!getItemAt(idx).IsMergable(other.getItemAt(idx)))
                    {
                        mergable = false;
                        break;
                    }
                }
            }

            return mergable;
        }

        void Set(final TouchEventData other)
        {
            // A self-copy must stop here, because Clear below would empty the source too.
            if (this == other)
            {
                return;
            }
            // Capacity needed: the source's count, else its capacity, else the default; a source
            // with 3 inputs asks for 3, and an empty one with 10 slots asks for 10.
            int maxLen = other.getSize() > 0 ? other.getSize() : (other.getMaxSize() > 0 ? other.getMaxSize() : TEV_DEFAULT_EVENT_SIZE);
            Resize(maxLen, false);

            Clear();

            if (other.getSize() > getMaxSize())
            {
                return;
            }

            for (int i = 0; i < other.getSize(); i++)
            {
                Add(other.getItemAt(i));
            }
        }

        /**
         * Orders inputs by ascending m_id so frames can be compared position by position; swapping
         * only on a strictly larger id keeps equal ids in their order.
         */
        public void Sort()
        {
            if (this.getSize() <= 1)
            {
                return;
            }
            // simple bubble sort
            int n = this.getSize();
            int i, j;
            for (i = 0; i < n; i++)
            {
                for (j = 1; j < n - i; j++)
                {
                    if (m_inputs[j - 1].m_id > m_inputs[j].m_id)
                    {
                        TouchInput temp = m_inputs[j - 1];
                        m_inputs[j - 1] = m_inputs[j];
                        m_inputs[j] = temp;
                    }
                }
            }
        }
    }

    public enum TouchInputAction
    {
        DOWN,
        UP,
        MOVE
    }

    public enum TouchInputCommand
    {
        NONE,
        FIT
    }

    public enum GestureTypes
    {
        eNone,
        eSwipe,
        eTumble,
        eTwoFinger
    }

    /**
     * Count of committed frames in m_events; slots past it are kept for reuse.
     */
    private int m_nCurSize;
    private int m_nMaxEventInputs;
    private TouchEventData[] m_events;
    private TouchInputDevice m_device;
    private TouchInputCommand command;
    private int mark;
    /**
     * Reused for every pair getNextEvents returns, so a pair must be read before the next call.
     */
    private TouchEventData[] eventpair;

    public TouchEventHandler(int maxTouchEvents, int m_nMaxEventInputs)
    {
        m_nCurSize = 0;
        this.m_nMaxEventInputs = 0;
        m_events = null;
        m_device = new TouchInputDevice();
        command = TouchInputCommand.NONE;
        mark = 0;
        eventpair = new TouchEventData[2];
        this.m_nMaxEventInputs = m_nMaxEventInputs;
        m_events = new TouchEventData[maxTouchEvents];
        for (int i = 0; i < maxTouchEvents; i++)
        {
            m_events[i] = new TouchEventData(m_nMaxEventInputs);
        }
    }

    public synchronized void SetInputDeviceInfo(float frameX, float frameY)
    {
        m_device.m_frame.x = frameX;
        m_device.m_frame.y = frameY;
    }

    public void setDpi(float dpi, float density)
    {
        m_device.m_dpi = dpi;
        m_device.m_density = density;
    }

    /**
     * Returns the next free slot, cleared, without counting it. On a full pool, frames from index
     * 1 on are compressed while frame 0 is left as it is; if nothing merges, null is returned.
     */
    public synchronized TouchEventData RequestTouchEventData()
    {
        TouchEventData tev = null;
        if (m_events == null)
        {
            return null;
        }
        if (m_nCurSize >= m_events.length)
        {
            CompressEvents(1);
        }
        if (m_nCurSize < m_events.length)
        {
            if (m_events[m_nCurSize] == null)
            {
                tev = new TouchEventData(m_nMaxEventInputs);
                m_events[m_nCurSize] = tev;
            }
            else
            {
                tev = m_events[m_nCurSize];
                tev.Clear();
            }
        }
        return tev;
    }

    /**
     * Only valid after RequestTouchEventData returned a slot, since a full pool puts m_nCurSize
     * out of the array's range. The requested slot needs no copy; any other frame is copied into
     * it.
     */
    public synchronized void AddTouchEventData(TouchEventData tev)
    {
        if (m_events[m_nCurSize] != tev)
        {
            m_events[m_nCurSize].Set(tev);
        }
        m_events[m_nCurSize].Sort();
        m_nCurSize++;
    }

    public synchronized boolean ClearEvents()
    {
        m_nCurSize = 0;
        return true;
    }

    /**
     * Folds each following frame into the last kept one while they merge, and packs frames that do
     * not merge down behind it; a start of -1 means the last committed frame. With [A, M1, M2, N]
     * and start 1, M2 merges into M1 and N moves to slot 2, leaving three frames and returning
     * true.
     */
    private boolean CompressEvents(int start)
    {
        if (start == -1)
        {
            start = m_nCurSize > 0 ? m_nCurSize - 1 : start;
        }
        int oldSize = m_nCurSize;
        int i = start + 1;
        while (i < oldSize)
        {
            if (m_events[start].Merge(m_events[i]))
            {
                m_nCurSize--;
            }
            else
            {
                // The event that did not merge moves down next to the last kept one; the slots
                // swap so that each still holds its own object.
                start++;
                TouchEventData kept = m_events[start];
                m_events[start] = m_events[i];
                m_events[i] = kept;
            }
            i++;
        }
        return m_nCurSize < oldSize;
    }

    private void resetEventMark()
    {
        mark = 0;
    }

    private TouchEventData[] getNextEvents()
    {
        // Skips empty frames and any frame followed by a larger one, so a pair never starts with a
        // frame smaller than the next; sizes [1, 2, 2] start the pair at index 1.
        while ((mark + 1) < m_nCurSize)
        {
            if (m_events[mark].getSize() == 0)
            {
                // skip empty events
                mark++;
                continue;
            }
            if (m_events[mark].getSize() < m_events[mark + 1].getSize())
            {
                mark++;
            }
            else
            {
                break;
            }
        }
        if ((mark + 1) < m_nCurSize)
        {// align event sizes, keep conflicting inputs out of the calculation
            TouchEventData first = m_events[mark];
            TouchEventData second = m_events[mark + 1];
            // Only one input is removed per call, either the first whose id differs from the same
            // index of the next frame or the trailing extra; for ids [1, 2, 3] against [1, 3], id
            // 2 is dropped from the stored frame.
            if (first.getSize() > second.getSize())
            {
                for (int index = 0; index < first.getSize(); index++)
                {
                    if (index >= second.getSize())
                    {// current event size > next event size
                        first.RemoveItemAt(index);
                        break;
                    }
                    if (first.getItemAt(index).m_id != second.getItemAt(index).m_id)
                    {// input ids differ between the two events, drop this one
                        first.RemoveItemAt(index);
                        break;
                    }
                }
            }
            eventpair[0] = first;
            eventpair[1] = second;
            // The second frame becomes the first of the next pair, so each frame change is applied
            // once.
            mark++;
            return eventpair;
        }
        else
        {
            return null;
        }
    }

    public synchronized boolean ApplyEventsToCamera(TCamera camera, long updateTime, TBox boundingBox)
    {
        float dist = 0;
        // A pending Fit is carried out once and cleared before any gestures are applied.
        if (command == TouchInputCommand.FIT)
        {
            camera.fit(boundingBox);
            camera.fitclipping(boundingBox);
        }
        command = TouchInputCommand.NONE;

        resetEventMark();
        TouchEventData[] pair = getNextEvents();
        while (pair != null)
        {
            float scalex = 1.0f;
            if (m_device != null)
            {
                // Maps device pixels to camera pixels by the ratio of the smaller sides; an
                // 800x600 camera over a 400x300 surface gives 600 / 300 = 2.
                scalex = Math.min(camera.frame.x, camera.frame.y) / Math.min(m_device.m_frame.x, m_device.m_frame.y);
            }

            // One finger in both frames rotates the camera from the start to the end position;
            // pairs whose counts still differ, such as three fingers against one, apply nothing.
            if (pair[0].getSize() == 1 && pair[1].getSize() == 1)
            {// rotate
                TPos2d beginR = TPos2d.scale(pair[0].getItemAt(0).m_pos, scalex);
                TPos2d endR = TPos2d.scale(pair[1].getItemAt(0).m_pos, scalex);
                camera.rotate(beginR, endR, 2.0f, 0.9f);
            }
            else if (pair[0].getSize() >= 2 && pair[1].getSize() >= 2)
            {
                // Only the first two inputs, the lowest ids after sorting, drive the two-finger
                // gesture.
                TPos2d beginT0 = TPos2d.scale(pair[0].getItemAt(0).m_pos, scalex);
                TPos2d beginT1 = TPos2d.scale(pair[0].getItemAt(1).m_pos, scalex);
                TPos2d endT0 = TPos2d.scale(pair[1].getItemAt(0).m_pos, scalex);
                TPos2d endT1 = TPos2d.scale(pair[1].getItemAt(1).m_pos, scalex);

                TVec2d beginRad = TPos2d.minus(beginT0, beginT1);
                TVec2d endRad = TPos2d.minus(endT0, endT1);

                TVec2d beginRadN = TVec2d.normalize(beginRad);
                TVec2d endRadN = TVec2d.normalize(endRad);

                float beginLen = Math.abs(beginRad.length());
                float endLen = Math.abs(endRad.length());

                //zoom
                if (Math.abs(beginLen) < 1.192093E-007F)
                {
                    // Coinciding start fingers give a zoom ratio of 1 rather than a division by
                    // zero.
                    dist = 1.0f;
                }
                else
                {
                    // Fingers moving from 100 apart to 150 apart give 1.5.
                    dist = endLen / beginLen;
                }

                // to camera pos
                float eyeHeightEnd = camera.viewscale() / 2;
                // rotation and pan
                TPos2d begin = TPos2d.midpoint(beginT0, beginT1);
                TPos2d end = TPos2d.midpoint(endT0, endT1);
                TPos2d center = TPos2d.midpoint(begin, end);
                camera.frame.positionize().scale(0.5f);
                // With view scale 4 and a midpoint shift of (10, -5), eyeHeightEnd is 2, so v is
                // (-20, -10), dolly gets -40 and boom gets -20.
                TVec2d v = new TVec2d(-eyeHeightEnd * (end.x - begin.x), eyeHeightEnd * (end.y - begin.y));

                camera.dolly(v.x * 2.0f);
                camera.boom(v.y * 2.0f);

                // atan2 with x first measures the finger line's angle from the y axis; a line
                // turning from (1, 0) to (0, 1) gives rad0 = pi/2, rad1 = 0 and a twist of pi/2.
                double rad0 = Math.atan2(beginRadN.x, beginRadN.y);
                double rad1 = Math.atan2(endRadN.x, endRadN.y);

                float rad = (float)(rad0 - rad1);

                // Twists below 1e-4 radians are ignored; the pivot is the gesture center
                // unprojected at depth 0.
                if (Math.abs(rad) > 1.0e-4f)
                {
                    camera.rotate(camera.unproject(new TPos3d(center.x, center.y, 0.0f)), camera.z(), rad);
                }
                if (dist > 1.0e-5)
                {
                    camera.zoom(dist, center);
                }
            }
            pair = getNextEvents();
        }
        // The newest frame survives as the base for the next batch.
        moveLastEventToStart();
        return false;
    }

    /**
     * Outputs start as identity, and each pair assigns rather than adds, so after the loop they
     * hold the latest pair of each kind. Positions stay in device units, and the FIT command is
     * cleared here without fitting.
     */
    public synchronized boolean ApplyEventsForDraft(TVec2d translation, TPos2d scalecenter, TVec2d scale)
    {
        translation.x = 0.0f;
        translation.y = 0.0f;
        scale.x = 1.0f;
        scale.y = 1.0f;
        scalecenter.x = 0.0f;
        scalecenter.y = 0.0f;

        command = TouchInputCommand.NONE;
        resetEventMark();
        TouchEventData[] pair = getNextEvents();
        while (pair != null)
        {
            if (pair[0].getSize() == 1 && pair[1].getSize() == 1)
            {// translation
                TPos2d t0 = pair[0].getItemAt(0).m_pos;
                TPos2d t1 = pair[1].getItemAt(0).m_pos;
                translation.x = t1.x - t0.x;
                translation.y = t1.y - t0.y;
            }
            else if (pair[0].getSize() >= 2 && pair[1].getSize() >= 2)
            {
                TPos2d beginT0 = pair[0].getItemAt(0).m_pos;
                TPos2d beginT1 = pair[0].getItemAt(1).m_pos;
                TPos2d endT0 = pair[1].getItemAt(0).m_pos;
                TPos2d endT1 = pair[1].getItemAt(1).m_pos;

                float beginLen = TPos2d.minus(beginT0, beginT1).length();
                float endLen = TPos2d.minus(endT0, endT1).length();

                //zoom get
                if (Math.abs(beginLen) < 1.192093E-007F)
                {
                    scale.x = 1.0f;
                }
                else
                {
                    scale.x = endLen / beginLen;
                }
                scale.y = scale.x;

                //pan get
                TPos2d begin = TPos2d.midpoint(beginT0, beginT1);
                TPos2d end = TPos2d.midpoint(endT0, endT1);
                TPos2d center = TPos2d.midpoint(begin, end);
                scalecenter.x = center.x;
                scalecenter.y = center.y;
                // The pan is the midpoint shift, so midpoints moving from (10, 10) to (14, 7) give
                // (4, -3); the scale center lies halfway between them.
                translation.x = end.x - begin.x;
                translation.y = end.y - begin.y;
            }
            pair = getNextEvents();
        }

        moveLastEventToStart();
        return false;
    }

    private void moveLastEventToStart()
    {
        // Swaps the newest frame into slot 0 and moves the old slot-0 object to the freed slot, so
        // no frame object is lost.
        if (m_nCurSize > 1)
        {
            TouchEventData last = m_events[0];
            m_events[0] = m_events[m_nCurSize - 1];
            m_events[m_nCurSize - 1] = last;
            m_nCurSize = 1;
        }
        if (m_nCurSize > 0)
        {
            // A frame of one lifted finger ends the gesture, so nothing is kept.
            if (m_events[0].getSize() == 1 && m_events[0].getItemAt(0).m_action == TouchInputAction.UP)
            {
                m_nCurSize = 0;
            }
        }
    }

    public synchronized void Fit()
    {
        ClearEvents();
        command = TouchInputCommand.FIT;
    }
}
