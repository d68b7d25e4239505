// Stand-in for the platform's HR layer: the row validators are set up; a plug-in adds its own.
package kd.hr.impt.common.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs {
    private final String extParams;
    private final Map<ValidatorEnum, AbstractValidateHandler> validators = new LinkedHashMap<>();

    public BeforeInitValidatorEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setValidator(ValidatorEnum type, AbstractValidateHandler handler) {
        validators.put(type, handler);
    }

    public Map<ValidatorEnum, AbstractValidateHandler> getValidators() {
        return validators;
    }
}
