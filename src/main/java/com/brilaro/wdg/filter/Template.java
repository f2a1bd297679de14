package com.brilaro.wdg.filter;

import de.brilaro.property.Properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named preset of a filter: its settings class, whose @Define values are the preset.
 */
public final class Template<S extends FilterSettings> {
   private final String mName;
   private final Class<? extends S> mSettingsClass;

   private Template(String name, Class<? extends S> settingsClass) {
      mName = name;
      mSettingsClass = settingsClass;
   }

   /** The single template "default" of the settings class. */
   public static <S extends FilterSettings> List<Template<S>> create(Class<S> settingsClass) {
      return Collections.singletonList(new Template<>("default", settingsClass));
   }

   public static <S extends FilterSettings> TemplateBuilder<S> create() {
      return new TemplateBuilder<>();
   }

   public String getName() {
      return mName;
   }

   public Class<? extends S> getSettingsClass() {
      return mSettingsClass;
   }

   /**
    * Settings whose values are not plain @Define defaults (e.g. nested settings objects) set them
    * in applyPreset, which the template calls on each new instance.
    */
   public interface Preset {
      void applyPreset();
   }

   /** New settings with the preset values, enabled. */
   public S modifiableSettings() {
      S s = Properties.create(mSettingsClass);
      if (s.enabled().get() == null) {
         s.enabled().set(Boolean.TRUE);
      }
      if (s instanceof Preset) {
         ((Preset) s).applyPreset();
      }
      return s;
   }

   @Override
   public String toString() {
      return "Template[" + mName + ", " + mSettingsClass.getSimpleName() + "]";
   }

   /** Collects named templates. */
   public static final class TemplateBuilder<S extends FilterSettings> {
      private final List<Template<S>> mTemplates = new ArrayList<>();

      /** Adds a template; settingsClass must be a subtype of S. */
      @SuppressWarnings("unchecked")
      public TemplateBuilder<S> add(String name, Class<? extends FilterSettings> settingsClass) {
         mTemplates.add(new Template<>(name, (Class<? extends S>) settingsClass));
         return this;
      }

      public List<Template<S>> build() {
         return Collections.unmodifiableList(new ArrayList<>(mTemplates));
      }
   }
}
