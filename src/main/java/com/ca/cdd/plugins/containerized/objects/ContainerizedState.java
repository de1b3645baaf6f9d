/*
 * Contract each step of the state machine implements. It reports its own enum constant and builds
 * its successor. execute does the step's work and returns a result. generateResult builds the
 * running-status result reported while in that state.
 */
package com.ca.cdd.plugins.containerized.objects;

import com.ca.cdd.plugins.containerized.utils.TypeHelper;
import com.ca.rp.plugins.dto.model.PollableInput;
import com.ca.rp.plugins.dto.model.PollableResult;

public interface ContainerizedState {
    ContainerizedStateEnum getState();

    ContainerizedState next();

    <T extends PollableResult, V extends PollableInput> T execute(TypeHelper<T,V> typeHelper);

    <T extends PollableResult, V extends PollableInput> T generateResult(TypeHelper<T,V> typeHelper);

}
