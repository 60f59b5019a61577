/*
 * Task description that services store in Redis as a hash by converting it with Jackson.
 * Validation requires id, url, sportId and taskType to be present, and null fields are left out of
 * the JSON.
 */
package ru.brivaren.melbet.scraper.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.validation.annotation.Validated;

import ru.brivaren.melbet.scraper.common.serializer.StringBooleanSerializer;

@Getter
@Setter
@ToString
@Validated
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Task {

    @NotBlank
    @JsonIgnore
    private String id;

    @NotBlank
    private String url;

    @NotBlank
    private String sportId;

    @Size(min = 1)
    private String locator;

    @JsonSerialize(using = StringBooleanSerializer.class)
    private Boolean isActive;

    @NotNull
    private TaskType taskType;

    @JsonProperty("jsinjection")
    private String js;

}
