/*
 * Request body carrying the device used as power source and the shutdown settings; Lombok
 * generates the accessors and the Schema annotations describe the fields in the API docs.
 */
package com.sydalor.sps.web.form;

import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.ShutdownSettings;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "The setting request from Winpower")
public class WinpowerPush {

    @Schema(description = "The power source for sps")
    private Device powerSource;
    @Schema(description = "The shutdown settings for sps")
    private ShutdownSettings shutdownSettings;
}
