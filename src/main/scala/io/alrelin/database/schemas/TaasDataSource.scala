/*
 * Pairs the already-migrated shared DataSource with the Taas config and provides the pair as a ZIO
 * layer.
 */
package io.alrelin.database.schemas

import io.alrelin.config.TaasDbConfig
import io.alrelin.database.datasource.MigratedSharedDataSource
import zio.{URLayer, ZEnvironment, ZIO, ZLayer}

import javax.sql.DataSource

final case class TaasDataSource(datasource: DataSource, config: TaasDbConfig):
  /**
   * A ready-made environment, so effects that need only a DataSource can be given one directly.
   */
  val env: ZEnvironment[DataSource] = ZEnvironment(datasource)

object TaasDataSource:
  def layer: URLayer[MigratedSharedDataSource & TaasDbConfig, TaasDataSource] =
    ZLayer {
      for {
        // Reuses the shared pool's DataSource rather than opening a new one.
        sharedDataSource <- ZIO.service[MigratedSharedDataSource]
        config           <- ZIO.service[TaasDbConfig]
      } yield TaasDataSource(sharedDataSource.datasource, config)
    }
